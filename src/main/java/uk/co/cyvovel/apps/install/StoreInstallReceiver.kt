package uk.co.cyvovel.apps.install

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit
import install.InstallConfirmations
import install.PackageFileFilter
import install.PackageInstallSessions
import install.PendingInstall
import install.defaultOpener
import app.store.session.SessionStore
import app.store.updatesDir
import uk.co.cyvovel.apps.R
import uk.co.cyvovel.apps.work.CatalogRefreshWorker
import app.catalog.parse.StoreVerifier

/**
 * Receives the result of every store install session: install success,
 * pending user confirmation, and failure. Malformed or unrecognised results
 * are logged and dropped.
 *
 * ## Success teardown
 *
 * Clears the failure-tracking keys, cancels the package's notification,
 * deletes cached update files and refreshes the row.
 *
 * ## Pending-confirmation
 *
 * `STATUS_PENDING_USER_ACTION`: extract the confirmation intent, stamp the
 * pending-since time, register it with [InstallConfirmations], try to launch it
 * and post a prompt notification.
 *
 * ## Failure
 *
 * Any other status: record the failure against the known target version (or
 * clear the session state when there is none), cancel the notification and
 * refresh the row.
 */
class StoreInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Install-result broadcasts are untrusted input — every rejection
        // below is logged and ignored, never an exception.
        val sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        // The package extra, when present, must be well-formed and one the
        // store may track.
        val claimedPkg = intent.getStringExtra("uk.co.cyvovel.apps.extra.STORE_PACKAGE")
            ?.trim()
        // An extra that fails any check drops the whole result, even if the session map would have
        // named a valid package. The length cap bounds the whole name, since the pattern alone
        // lets the first segment reach 128 characters before further segments. For example
        // "com.app" passes the pattern, while "App.x" and "app" do not.
        if (claimedPkg != null &&
            (!PACKAGE_PATTERN.matches(claimedPkg) || claimedPkg.length > 128 ||
                !StoreVerifier.isAllowed(claimedPkg))
        ) {
            Log.w("ExampleStore", "store: install result with malformed or unallowed extra package — ignored")
            return
        }
        // Derive the expected package from the stored session-id map; a
        // result without a session id maps to no package.
        val prefs = context.getSharedPreferences("pharoah_apps_store", Context.MODE_PRIVATE)
        // The sessionId >= 0 guard matters because -1 is also the default for a missing session
        // key. Without it, a result lacking an id would match the first allowed package with no
        // stored session. If two packages store the same id, the first in list order wins.
        val expectedPkg = if (sessionId >= 0) {
            StoreVerifier.allowedPackages.firstOrNull { prefs.getInt("session.$it", -1) == sessionId }
        } else {
            null
        }
        // When both sources name a package they must agree.
        if (claimedPkg != null && expectedPkg != null && claimedPkg != expectedPkg) {
            Log.w("ExampleStore", "store: install result package mismatch for session — ignored")
            return
        }
        // The extra wins when present, and the session map is only a fallback. Neither source
        // naming a package leaves pkg null.
        val pkg = claimedPkg ?: expectedPkg
        if (pkg == null || !StoreVerifier.isAllowed(pkg)) {
            Log.w("ExampleStore", "store: install result for an unknown package — ignored")
            return
        }

        // Out-of-order guard: a result belonging to an already-abandoned
        // session (a NEWER session is now current) must not emit UI or tear
        // down the live retry's state — ignore it outright.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Int.MIN_VALUE)
        val currentSession = SessionStore.sessionIdFor(context, pkg)
        // Applies only when both ids are known, so a result or package without a session id passes
        // through.
        if (sessionId >= 0 && currentSession >= 0 && sessionId != currentSession) {
            Log.i("ExampleStore", "store: $pkg result for superseded session ignored (status $status)")
            return
        }

        when (status) {
            // Int.MIN_VALUE is the default given when reading the status, so it marks a missing
            // one; no state is changed.
            Int.MIN_VALUE -> {
                Log.w("ExampleStore", "store: install result broadcast carried no status")
            }

            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = confirmIntentOf(intent)
                if (confirm == null) {
                    // No confirmation to show — treat as failure so the
                    // row does not stay in pending state.
                    Log.w("ExampleStore", "store: pending user action with no confirm intent")
                    PackageInstallSessions.abandonRemembered(context, pkg)
                    SessionStore.clearSession(context, pkg)
                    CatalogRefreshWorker.refreshPackageRow(context, pkg)
                    return
                }
                // Stamp when the confirmation became pending.
                val now = System.currentTimeMillis()
                context.getSharedPreferences("pharoah_apps_store", Context.MODE_PRIVATE)
                    .edit { putLong("pending_since.$pkg", now) }
                // Needed because the confirmation is started from a receiver context, not an
                // activity. It is added before the copy below, so the stored copy carries the flag
                // too.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Register a copy of the confirmation keyed by package (at
                // most one live confirmation per package). Without a session
                // id in the result, the stored current session is used.
                val fallbackSession =
                    if (sessionId >= 0) sessionId else currentSession
                // Replaces any earlier entry for the same package.
                InstallConfirmations.pendingConfirmations[pkg] = PendingInstall(Intent(confirm), fallbackSession)
                // A new confirmation clears an earlier dismissal.
                InstallConfirmations.ignored.remove(pkg)
                if (InstallConfirmations.pendingConfirmations[pkg] != null) {
                    try {
                        launchInstallConfirm(context, confirm)
                    } catch (e: Exception) {
                        // The registered entry and the prompt notification
                        // still surface the confirmation.
                        Log.i("ExampleStore", "store: $pkg confirmation start refused — button and notification remain")
                    }
                }
                // Posted whether or not the launch above succeeded.
                postImmediateConfirmPrompt(context, pkg, confirm)
                CatalogRefreshWorker.refreshPackageRow(context, pkg)
            }

            PackageInstaller.STATUS_SUCCESS -> {
                Log.i("ExampleStore", "store: $pkg installed")
                InstallConfirmations.clearConfirmation(pkg)
                InstallConfirmations.ignored.remove(pkg)
                // This also removes session.<pkg>, so later results for this session can no longer
                // be mapped to the package through the session map.
                clearFailureTracking(context, pkg)
                CatalogRefreshWorker.cancelNotification(context, pkg)
                deleteCachedBytes(context, pkg)
                // Refresh last so the row follows every state change above.
                CatalogRefreshWorker.refreshPackageRow(context, pkg)
            }

            else -> {
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    ?: "no message"
                Log.w("ExampleStore", "store: $pkg install failed (status $status): $msg")
                PackageInstallSessions.abandonRemembered(context, pkg)
                InstallConfirmations.clearConfirmation(pkg)
                InstallConfirmations.ignored.remove(pkg)
                // Record the failure against the currently known target version.
                val targetVc = context.getSharedPreferences("pharoah_apps_store", Context.MODE_PRIVATE)
                    .getInt("target_vc.$pkg", -1)
                val reason = when (status) {
                    PackageInstaller.STATUS_FAILURE_ABORTED -> "Installation cancelled by user"
                    else -> "Installer status $status: $msg"
                }
                // Both the missing-key default -1 and a stored 0 count as no known target.
                if (targetVc > 0) {
                    SessionStore.recordFailure(
                        context, pkg, targetVc, reason, System.currentTimeMillis(),
                    )
                } else {
                    // No known target — clear the session state instead.
                    SessionStore.clearSession(context, pkg)
                }
                CatalogRefreshWorker.cancelNotification(context, pkg)
                CatalogRefreshWorker.refreshPackageRow(context, pkg)
            }
        }
    }

    // ── Internal helpers ─────────────────────────────────────────────────

    /**
     * Reads the [Intent.EXTRA_INTENT] extra from [intent].
     * Handles the API 33 change to `getParcelableExtra(String, Class)`.
     */
    private fun confirmIntentOf(intent: Intent): Intent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The typed overload exists from API 33; older releases use the deprecated untyped
            // one.
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        }

    /**
     * Clears the failure-tracking SharedPreferences fields for [pkg].
     *
     * Removes `failures.<pkg>`, `target_vc.<pkg>`, `last_reason.<pkg>`,
     * `session.<pkg>`, and `pending_since.<pkg>` so a fresh install/update
     * always starts from a clean slate.
     */
    private fun clearFailureTracking(context: Context, pkg: String) {
        val prefs = context.getSharedPreferences("pharoah_apps_store", Context.MODE_PRIVATE)

        // Early-exit — if all failure tracking keys are absent, there is
        // nothing to remove, so no editor transaction is started. All five
        // keys must be absent for the short-circuit to fire.
        val allAbsent =
            prefs.getInt("target_vc.$pkg", -1) == -1 &&
            prefs.getInt("failures.$pkg", 0) == 0 &&
            prefs.getInt("session.$pkg", -1) == -1 &&
            prefs.getString("last_reason.$pkg", "").orEmpty().isEmpty() &&
            prefs.getLong("pending_since.$pkg", 0L) == 0L
        // Checks compare against the read defaults, so a key stored with its default value (say
        // failures = 0) counts as absent. It is left in place when the other keys are absent too.
        if (allAbsent) return

        // The KTX edit applies asynchronously by default, so the removal may not be on disk when
        // this returns.
        prefs.edit {
            remove("target_vc.$pkg")
            remove("failures.$pkg")
            remove("last_reason.$pkg")
            remove("session.$pkg")
            remove("pending_since.$pkg")
        }
    }

    /**
     * Deletes the cached update files for [pkg] from the updates directory.
     * Failures are ignored.
     */
    private fun deleteCachedBytes(context: Context, pkg: String) {
        try {
            val dir = updatesDir(context)
            // listFiles returns null when the directory is missing or unreadable, and ?. then
            // deletes nothing. Individual delete results are not checked.
            dir.listFiles(PackageFileFilter(pkg))?.forEach { it.delete() }
        } catch (e: Throwable) {
            // Non-fatal — failure to delete a cache file is not critical.
        }
    }

    /**
     * Posts an "app confirmation waiting" notification that launches the
     * installer's [confirm] intent.
     *
     * Only posted for a known package while notifications are enabled; the id
     * is derived from the package's position in the allowed list. A failure
     * to post is swallowed.
     */
    private fun postImmediateConfirmPrompt(context: Context, pkg: String, confirm: Intent) {
        val index = StoreVerifier.allowedPackages.indexOf(pkg)
        // Packages outside the allowed list, or a device with notifications off, get no prompt.
        if (index < 0 || !NotificationManagerCompat.from(context).areNotificationsEnabled()) return
        CatalogRefreshWorker.createUpdateChannel(context)
        // Prompt ids are offset from the package's list position.
        val id = index + 3210
        // Apps targeting API 31 or later must state PendingIntent mutability.
        val pi = PendingIntent.getActivity(
            context, id,
            confirm,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, "pharoah_apps_updates_v1")
            .setContentTitle("App confirmation waiting")
            .setContentText("Tap to confirm the install")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            .build()
        // Best-effort alerting.
        runCatching { NotificationManagerCompat.from(context).notify(id, notification) }
    }

    companion object {
        // Store catalog ids are package names matching this pattern.
        private val PACKAGE_PATTERN =
            Regex("^[a-z][a-z0-9_]{0,127}(\\.[a-z0-9_]+)+$")

        // Starts the installer's confirmation activity.
        private val launchInstallConfirm: (Context, Intent) -> Unit = defaultOpener
    }
}
