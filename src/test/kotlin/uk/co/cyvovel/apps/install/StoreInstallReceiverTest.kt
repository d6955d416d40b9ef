/*
 * Hands StoreInstallReceiver built PackageInstaller result intents and checks what each status
 * leaves behind: preferences, SessionStore, pending confirmations, the posted notification, cached
 * APKs and the package's row status. start resets the shared singletons and publishes the
 * catalogue state so that rows exist. It also records session 12 for the auto package and a target
 * version of 3, so result()'s defaults describe a tracked session.
 */
package uk.co.cyvovel.apps.install

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import app.catalog.CatalogErrorState
import app.catalog.CatalogRow.Status
import app.store.session.SessionStore
import app.store.updatesDir
import install.InstallConfirmations
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.cyvovel.apps.work.CatalogRefreshWorker

@RunWith(RobolectricTestRunner::class)
class StoreInstallReceiverTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val prefs get() = context.getSharedPreferences("pharoah_apps_store", Context.MODE_PRIVATE)
    private val auto = "uk.co.cyvovel.auto"

    @Before fun start() {
        CatalogRefreshWorker.catalogErrorState = CatalogErrorState()
        InstallConfirmations.pendingConfirmations.clear()
        CatalogRefreshWorker.publishCatalog(context)
        SessionStore.recordSession(context, auto, 12)
        prefs.edit().putInt("target_vc.$auto", 3).commit()
    }

    /**
     * Every result carries the status message "boom" and a nested intent with action "confirm". A
     * null pkg leaves the package extra out.
     */
    private fun result(status: Int, pkg: String? = auto, session: Int = 12) {
        val intent = Intent("uk.co.cyvovel.apps.STORE_INSTALL_RESULT")
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
            .putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "boom")
            .putExtra(Intent.EXTRA_INTENT, Intent("confirm"))
        pkg?.let { intent.putExtra("uk.co.cyvovel.apps.extra.STORE_PACKAGE", it) }
        StoreInstallReceiver().onReceive(context, intent)
    }

    @Test fun pendingUserActionRaisesTheConfirmation() {
        result(PackageInstaller.STATUS_PENDING_USER_ACTION)
        // A pending user action stores the confirmation under its session id and stamps the
        // session start. It also starts the nested intent and posts notification 3210 on the
        // updates channel.
        assertEquals(12, InstallConfirmations.pendingConfirmations.getValue(auto).sessionId)
        assertTrue(SessionStore.sessionStartedMs(context, auto) > 0)
        assertEquals("confirm", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.action)
        val prompt = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(3210)
        assertEquals("pharoah_apps_updates_v1", prompt.channelId)
    }

    @Test fun successClearsTheTrackingAndTheCachedApks() {
        prefs.edit().putInt("failures.$auto", 2).putString("last_reason.$auto", "x").commit()
        // Only cached APKs of the package that succeeded are deleted; another package's file
        // stays.
        val apk = updatesDir(context).resolve("pharoah-$auto-3.apk").apply { writeText("apk") }
        val other = updatesDir(context).resolve("pharoah-uk.co.cyvovel.tube-3.apk").apply { writeText("apk") }
        CatalogRefreshWorker.setPackageStatus(auto, Status.Working("Installing…"))
        result(PackageInstaller.STATUS_SUCCESS)
        // Success removes the failure count, the target version and the session entries.
        assertFalse(prefs.contains("failures.$auto") || prefs.contains("target_vc.$auto") || prefs.contains("session.$auto"))
        assertFalse(apk.exists())
        assertTrue(other.exists())
        assertEquals(Status.NoEntry, CatalogRefreshWorker.stateHolder.value.rows.first { it.packageName == auto }.status)
    }

    @Test fun failureIsRecorded() {
        result(PackageInstaller.STATUS_FAILURE)
        // The first failure counts as 1, and the reason reads "Installer status <code>:
        // <message>", with STATUS_FAILURE as code 1.
        assertEquals(1, prefs.getInt("failures.$auto", 0))
        assertEquals("Installer status 1: boom", prefs.getString("last_reason.$auto", null))
    }

    @Test fun resultsForOtherPackagesAreIgnored() {
        // Four results must leave no failure and no confirmation: a wrongly cased name, an unknown
        // package, a listed package with no recorded session, and a result with no package for
        // session 13.
        result(PackageInstaller.STATUS_FAILURE, pkg = "Uk.Bad")
        result(PackageInstaller.STATUS_FAILURE, pkg = "com.example.other")
        result(PackageInstaller.STATUS_FAILURE, pkg = "uk.co.cyvovel.tube")
        result(PackageInstaller.STATUS_FAILURE, pkg = null, session = 13)
        assertFalse(prefs.contains("failures.$auto") || prefs.contains("failures.uk.co.cyvovel.tube"))
        assertNull(InstallConfirmations.pendingConfirmations[auto])
    }
}
