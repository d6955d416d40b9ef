package restore

import android.view.View
import uk.co.cyvovel.apps.R

// Kind 0 finds a view's parent view, any other kind the saved-state owner tagged on the view.
class ViewLookup(private val kind: Int) : (View) -> Any?
{
    override fun invoke(view: View): Any? = when (kind)
    {
        // A parent that is not a View yields null, which ends an upward walk at the top of the
        // tree.
        0 -> view.parent as? View
        else -> view.getTag(R.id.view_tree_saved_state_registry_owner) as? SavedStateRegistryOwner
    }

    companion object
    {
        // Shared instances, since each lookup holds only its kind.
        val PARENT_FINDER = ViewLookup(0)
        val OWNER_FINDER = ViewLookup(1)
    }
}
