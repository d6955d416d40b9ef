/*
 * Keeps saved-state providers in insertion order by key and hands out restored state, each key at
 * most once, after the component has restored.
 */
package restore

import android.os.Bundle
import collection.LinkedEntry
import collection.LinkedEntryMap

class SavedStateRegistryImpl
{
    val providers = LinkedEntryMap<String, SavedStateProvider>()
    var restored = false
    var attached = false
    var restoredState: Bundle? = null

    fun consumeRestoredState(key: String): Bundle?
    {
        // This throws an IllegalStateException until restored is set; once restoredState has been
        // emptied or was never set, each call returns null.
        check(restored) { "You can consumeRestoredStateForKey only after super.onCreate of corresponding component" }
        restoredState ?: return null
        val result = restoredState?.getBundle(key)
        restoredState?.remove(key)
        // Here restoredState is non-null, so this holds only when the bundle is empty. For
        // example, with keys a and b, consuming a leaves b in place, and consuming b empties the
        // bundle and drops it.
        if (restoredState?.isEmpty != false)
        {
            restoredState = null
        }

        return result
    }

    fun registerProvider(key: String, provider: SavedStateProvider)
    {
        // A key that is already present keeps its old provider and fails the require below, so
        // registering a key twice throws an IllegalArgumentException without changing the map.
        val existing = providers.getEntry(key)
        val previous = if (existing != null)
        {
            existing.value
        }
        else
        {
            // Not registered yet: append a new entry at the end of the list.
            val entry = LinkedEntry(key, provider)
            // The size count and the start and end links are updated by hand, so all three stay
            // consistent with the chain of entries.
            providers.size++
            val last = providers.end
            if (last == null)
            {
                providers.start = entry
                providers.end = entry
            }
            else
            {
                last.next = entry
                entry.previous = last
                providers.end = entry
            }
            null
        }
        require(previous == null) { "SavedStateProvider with the given key is already registered" }
    }
}
