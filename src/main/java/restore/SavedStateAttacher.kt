/*
 * Hooks a SavedStateRegistryImpl to the owner's lifecycle, adding a Restarter and then a
 * SavedStateObserver. It must run while the lifecycle is still INITIALIZED, fails when the
 * registry is already attached, and then marks both attached.
 */
package restore

import androidx.lifecycle.Lifecycle
import host.LifecycleHost

internal class SavedStateAttacher(private val owner: SavedStateRegistryOwner)
{
    var attached = false
    val registry = SavedStateRegistryImpl()

    fun attach()
    {
        val lifecycle = (owner as LifecycleHost).lifecycleRegistry

        check(lifecycle.currentState == Lifecycle.State.INITIALIZED) {"Restarter must be created only during owner's initialization stage"}

        lifecycle.addObserver(Restarter(owner))

        check(!registry.attached) { "SavedStateRegistry was already attached." }

        lifecycle.addObserver(SavedStateObserver(registry))

        registry.attached = true

        attached = true
    }
}
