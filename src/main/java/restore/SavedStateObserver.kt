/*
 * Listens to lifecycle events for a SavedStateRegistryImpl but does nothing with them: ON_START,
 * ON_STOP and every other event reach empty branches.
 */
package restore

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class SavedStateObserver(private val owner: SavedStateRegistryImpl) : LifecycleEventObserver
{
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event)
    {
        when (event)
        {
            Lifecycle.Event.ON_START -> {}
            Lifecycle.Event.ON_STOP -> {}
            else -> {}
        }
    }
}
