/*
 * Marks an installer session as not needing user action. That setter exists only from API 31, so
 * callers must check the SDK level before calling applyTo.
 */
package compat

import android.content.pm.PackageInstaller

/** Android 12+ (API 31): lets an update from this store, as the app's installer of record, go ahead without asking the user. */
object SilentUpdate {
    fun applyTo(params: PackageInstaller.SessionParams) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
    }
}
