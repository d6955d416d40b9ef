/*
 * Cleans up when the Compose effect that registered an InstallPermissionObserver is disposed: the
 * observer is removed from the lifecycle and the global launcher reference is dropped.
 */
package app.ui

import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import install.InstallConfirmations

internal class ObserverDisposableHandle(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: InstallPermissionObserver,
    private val installLauncher: ActivityResultLauncher<String>
) : DisposableEffectResult {
    private val lifecycleObserver: LifecycleEventObserver = observer

    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        // Cleared only if it is still this launcher, as in the pause handling, so a launcher set
        // by another owner survives.
        if (InstallConfirmations.context === installLauncher) {
            InstallConfirmations.context = null
        }
    }
}
