/*
 * Robolectric tests that drive CatalogRefreshWorker against a CatalogServer serving signed
 * catalogues from a temporary folder. The worker's state is process-wide: stateHolder,
 * catalogErrorState, runningPackages and InstallConfirmations all outlive a single test. @Before
 * and @After therefore reset them, so a refusal or a pending confirmation cannot leak from one
 * test into the next.
 */
package app.catalog

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import app.catalog.CatalogRow.Status
import app.catalog.parse.StoreVerifier
import app.store.FailedInstall
import app.store.UpdateInstaller
import app.store.install.DeviceProfile
import app.store.session.SessionStore
import app.store.updatesDir
import catalogserver.CatalogServer
import catalogserver.SignedCatalogue
import install.InstallConfirmations
import install.PendingInstall
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.cyvovel.apps.catalog.StoreCatalog
import uk.co.cyvovel.apps.work.CatalogRefreshWorker

@RunWith(RobolectricTestRunner::class)
class StoreManagerTest {
    /**
     * Each test gets a fresh folder, so catalogues, keys and served files never carry over between
     * tests.
     */
    @get:Rule val folder = TemporaryFolder()
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * The same preferences file SessionStore uses, so tests can seed and read its keys directly.
     */
    private val prefs get() = context.getSharedPreferences("pharoah_apps_store", Context.MODE_PRIVATE)
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))
    private lateinit var catalogue: SignedCatalogue
    private val auto = "uk.co.cyvovel.auto"

    @Before fun start() {
        catalogue = SignedCatalogue(folder.root)
        // catalogErrorState is a process-wide var; replacing it keeps an earlier test's refusal
        // out of this one.
        CatalogRefreshWorker.catalogErrorState = CatalogErrorState()
        InstallConfirmations.pendingConfirmations.clear()
        // Publishing here gives stateHolder a row for every allowlisted package, which row()
        // depends on.
        CatalogRefreshWorker.publishCatalog(context)
    }

    @After fun stop() {
        catalogue.untrust()
        // InstallConfirmations keeps its context across tests, so it is cleared after every test.
        InstallConfirmations.context = null
    }

    /**
     * first throws NoSuchElementException if the published state has no row for pkg.
     */
    private fun row(pkg: String) = CatalogRefreshWorker.stateHolder.value.rows.first { it.packageName == pkg }

    /**
     * Registers a fake installed package with Robolectric's package manager, with versionName in
     * the form 1.<versionCode>.
     */
    private fun install(pkg: String, versionCode: Int) = shadowOf(context.packageManager).installPackage(
        PackageInfo().apply {
            packageName = pkg
            longVersionCode = versionCode.toLong()
            versionName = "1.$versionCode"
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        },
    )

    /**
     * Polls every 20 ms, for at most 20 seconds, for work that finishes after onStartJob returns.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * A package listed in seen_packages but missing from the catalogue shows as UnknownEntry.
     * Every other allowlisted package shows NoEntry, and the rows keep allowlist order.
     */
    @Test fun publishShowsEveryAllowlistedApp() {
        prefs.edit().putStringSet("seen_packages", setOf("co.pharoah.scarab")).commit()
        CatalogRefreshWorker.publishCatalog(context)
        val rows = CatalogRefreshWorker.stateHolder.value.rows
        assertEquals(StoreVerifier.allowedPackages, rows.map { it.packageName })
        assertEquals(StoreVerifier.allowedPackages.map { StoreVerifier.displayNameFor(it) }, rows.map { it.label })
        assertEquals(Status.UnknownEntry, row("co.pharoah.scarab").status)
        assertTrue(rows.filter { it.packageName != "co.pharoah.scarab" }.all { it.status == Status.NoEntry })
    }

    /**
     * The first pass runs the job and waits until it reports an error and has stopped checking.
     * The exact message shows the fetched catalogue was refused on its signature.
     */
    @Test fun backgroundRefreshReportsTheRefusalAndSkipsAFreshCheck() {
        catalogue.publish(catalogue.catalogue(1, listOf(catalogue.entry(auto, 1))))
        CatalogServer(folder.root).use {
            Robolectric.buildService(CatalogRefreshWorker::class.java).create().get().onStartJob(null)
            await { CatalogRefreshWorker.stateHolder.value.let { it.catalogError != null && !it.checking } }
            assertEquals("Update catalogue signature did not verify", CatalogRefreshWorker.stateHolder.value.catalogError)

            CatalogRefreshWorker.catalogErrorState = CatalogErrorState()
            // A fetch time one minute ago makes refreshCatalog treat the catalogue as fresh; with
            // the error state reset, a null error shows that no fetch was attempted.
            prefs.edit().putLong("last_catalog_fetch_ms", System.currentTimeMillis() - 60_000).commit()
            runBlocking { CatalogRefreshWorker.refreshCatalog(context) }
            assertNull("only republished", CatalogRefreshWorker.stateHolder.value.catalogError)
        }
    }

    /**
     * Installed version 2 against an offered version 3 gives UpdateReady and an ongoing
     * notification under id 3201. Installing version 3 then makes the row UpToDate and removes
     * that notification.
     */
    @Test fun updatesReadyNotification() {
        install(auto, 2)
        catalogue.trust()
        catalogue.storeAccepted(context, 1, catalogue.catalogue(1, listOf(catalogue.entry(auto, 3))))
        CatalogRefreshWorker.publishCatalog(context)
        assertEquals(Status.UpdateReady, row(auto).status)
        val posted = notifications.getNotification(3201)
        assertEquals("Updates ready", posted.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(posted.flags and Notification.FLAG_ONGOING_EVENT != 0)

        install(auto, 3)
        CatalogRefreshWorker.publishCatalog(context)
        assertEquals(Status.UpToDate, row(auto).status)
        assertNull(notifications.getNotification(3201))
    }

    /**
     * Before any catalogue is stored, staging reports that no verified release exists. Then come
     * two forced installs. In the first, the served bytes differ from the entry, so it fails the
     * integrity check. In the second, the bytes match but the staged archive fails the signer
     * check. Each attempt counts as a failure, and a later non-forced attempt is held back.
     */
    @Test fun installRefusesWhatItCannotVerify() {
        runBlocking { CatalogRefreshWorker.stageInstall(context, auto) }
        assertEquals(Status.Problem("No verified release is available"), row(auto).status)

        val json = catalogue.entry(auto, 3, apk = "real apk".toByteArray())
        val entry = Json.decodeFromString(StoreCatalog.Entry.serializer(), json.toString())
        // Maps the entry's download URL path onto the served folder, dropping the leading slash,
        // so the test can rewrite the file the server returns.
        val served = folder.root.resolve(java.net.URI(entry.apkUrl).path.drop(1))
        val profile = DeviceProfile.create(context)
        fun install(force: Boolean) = runBlocking { (UpdateInstaller(entry, context, profile, force).install() as FailedInstall).reason }
        CatalogServer(folder.root).use {
            served.writeText("other bytes")
            assertEquals("Downloaded file failed its integrity check", install(force = true))
            served.writeText("real apk")
            val target = updatesDir(context).resolve("pharoah-$auto-3.apk").path
            // Package info is registered for the exact staged path, pharoah-<pkg>-<version>.apk in
            // updatesDir, so the archive parses as version 3 of auto and the next failure is the
            // signer check.
            shadowOf(context.packageManager).setPackageArchiveInfo(target, PackageInfo().apply { packageName = auto; longVersionCode = 3 })
            assertEquals("Update signature check failed", install(force = true))
        }
        // Both failures target version 3, so the count reaches 2. The stored reason is the
        // internal one, not the message returned to the caller.
        assertEquals(2, prefs.getInt("failures.$auto", 0))
        assertEquals("wrong signing cert", prefs.getString("last_reason.$auto", null))
        // force = false honours the recorded failures and refuses with a wait message instead of
        // downloading.
        assertEquals("Waiting before retrying Acme Auto", install(force = false))
    }

    /**
     * Covers three cases. In the first, session 77 is remembered but the installer does not list
     * it, so both keys are cleared and preparation starts again. In the second, a listed session
     * with a pending confirmation is raised again as an activity. In the third, while the package
     * is in runningPackages, the call starts nothing.
     */
    @Test fun confirmInstallRaisesOrPreparesAgain() {
        SessionStore.recordSession(context, auto, 77)
        prefs.edit().putLong("pending_since.$auto", 1L).commit()
        runBlocking { CatalogRefreshWorker.startPreparation(context, auto) }
        assertEquals(-1, SessionStore.sessionIdFor(context, auto))
        assertEquals(0L, SessionStore.sessionStartedMs(context, auto))
        assertEquals("prepared again", Status.Problem("No verified release is available"), row(auto).status)

        val installer = context.packageManager.packageInstaller
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply { setAppPackageName(auto) })
        SessionStore.recordSession(context, auto, id)
        // FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from an application
        // context, not an activity.
        InstallConfirmations.pendingConfirmations[auto] = PendingInstall(Intent("confirm").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), id)
        InstallConfirmations.context = context
        runBlocking { CatalogRefreshWorker.startPreparation(context, auto) }
        assertEquals(Status.AwaitingConfirmation(null), row(auto).status)
        assertEquals("confirm", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.action)

        // runningPackages is shared process state, so the finally removes the package even if the
        // assertion fails.
        CatalogRefreshWorker.runningPackages.add(auto)
        try {
            runBlocking { CatalogRefreshWorker.startPreparation(context, auto) }
            assertNull("ignored while staging", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        } finally {
            CatalogRefreshWorker.runningPackages.remove(auto)
        }
        // Raising a confirmation does not consume it; the entry stays in pendingConfirmations.
        assertFalse(InstallConfirmations.pendingConfirmations.isEmpty())
    }
}
