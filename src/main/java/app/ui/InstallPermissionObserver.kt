/*
 * Keeps InstallConfirmations pointed at the install launcher of the screen that is in front, and
 * refreshes whether the app may request package installs. On resume the launcher is published and
 * the permission flag is read again into Compose state. On pause the launcher is withdrawn.
 * ObserverDisposableHandle removes this observer from the lifecycle when its effect is disposed.
 */
package app.ui

import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import install.InstallConfirmations

internal class InstallPermissionObserver(
    private val launcher: ActivityResultLauncher<String>,
    private val effectScope: DisposableEffectScope,
    private val context: Context,
    private val canRequestInstall: MutableState<Boolean>
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                InstallConfirmations.context = launcher
                // Re-read on every resume because the user can change the install-sources setting
                // while away; any exception from the check counts as not allowed.
                canRequestInstall.value = runCatching { context.packageManager.canRequestPackageInstalls() }.getOrDefault(false)
            }
            Lifecycle.Event.ON_PAUSE -> {
                // The identity check leaves a launcher published by another owner in place, so
                // only this observer's own registration is cleared.
                if (InstallConfirmations.context === launcher) {
                    InstallConfirmations.context = null
                }
            }
            else -> {}
        }
    }
}
