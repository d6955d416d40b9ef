/*
 * Drives MainActivity's Compose screen under Robolectric with the Compose test host. Each test
 * gets a new temporary folder and SignedCatalogue, and the worker's error state is reset because
 * CatalogRefreshWorker holds it across tests. untrust in @After keeps a trusted key from leaking
 * into later tests. launch builds the activity and gives its stored content to the test host, so
 * finders see the host's tree, not the activity's own scene. A catalogue reaches the app either
 * from CatalogServer on "Check now" or through storeAccepted before launch. Row states are read
 * back from the worker's shared state holder.
 */
package uk.co.cyvovel.apps

import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import app.catalog.CatalogErrorState
import app.catalog.CatalogRow.Status
import catalogserver.CatalogServer
import catalogserver.SignedCatalogue
import org.junit.After
import org.junit.Assert.assertEquals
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
import uk.co.cyvovel.apps.work.CatalogRefreshWorker

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StoreScreenTest {
    @get:Rule val folder = TemporaryFolder()
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var catalogue: SignedCatalogue
    private val auto = "uk.co.cyvovel.auto"
    private val tube = "uk.co.cyvovel.tube"

    @Before fun start() {
        catalogue = SignedCatalogue(folder.root)
        CatalogRefreshWorker.catalogErrorState = CatalogErrorState()
    }

    /**
     * It runs even in tests that never trusted the key.
     */
    @After fun stop() { catalogue.untrust() }

    private fun ComposeUiTest.launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // content!! throws if the activity set no content during setup.
        setContent(activity.content!!)
        return activity
    }

    /**
     * first throws when no row has the package.
     */
    private fun status(pkg: String) = CatalogRefreshWorker.stateHolder.value.rows.first { it.packageName == pkg }.status

    /**
     * Each call takes the next started activity off Robolectric's queue, so reads must follow the
     * order of the taps.
     */
    private fun nextStarted(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /**
     * placeholderScreenshot writes the same bytes every time, so repeated calls reuse one file
     * name.
     */
    private fun twoApps(version: Int) = catalogue.catalogue(version, listOf(
        catalogue.entry(auto, 3, listing = catalogue.listing("Acme Auto", "tools", listOf(catalogue.placeholderScreenshot()))),
        catalogue.entry(tube, 2, listing = catalogue.listing("Acme Tube", "media")),
    ))

    @Test fun launchShowsEveryAllowlistedApp() = runComposeUiTest {
        launch()
        // Launch alone leaves exactly one pending job, with id 4101.
        assertEquals(listOf(4101), context.getSystemService(JobScheduler::class.java)!!.allPendingJobs.map { it.id })
        // With no catalogue accepted, nine rows show no release and the catalogue line reads
        // version 0, never checked.
        onAllNodesWithText("No release yet").assertCountEquals(9)
        onNodeWithText("Available on Google Play").assertExists()
        onNodeWithText("Acme Vehicle Scanner").assertExists()
        onNodeWithText("Catalogue v0 · never checked on this phone").assertExists()
    }

    @Test fun checkNowShowsTheCatalogueOrItsRefusal() = runComposeUiTest {
        catalogue.publish(twoApps(2))
        catalogue.trust()
        CatalogServer(folder.root).use {
            launch()
            onNodeWithText("Check now").performClick()
            // Two Install buttons mean both entries of catalogue v2 were accepted and shown.
            waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Install").fetchSemanticsNodes().size == 2 }
            onNodeWithText("Catalogue v2 · checked", substring = true).assertExists()

            // The next catalogue is signed with the same key, now untrusted, so the check must
            // refuse it and show the verification error.
            catalogue.untrust()
            catalogue.publish(twoApps(3))
            onNodeWithText("Check now").performClick()
            waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Update catalogue signature did not verify").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Last check failed").assertExists()
        }
    }

    @Test fun searchAndChipsFilterRowsAndPlayCards() = runComposeUiTest {
        launch()
        // Padding and mixed letter case in the query still find the matching row, and the Play
        // card is hidden.
        onNode(hasSetTextAction()).performTextInput("  ACME tube ")
        onNodeWithText("Acme Tube").assertExists()
        onNodeWithText("Acme Auto").assertDoesNotExist()
        onNodeWithText("Available on Google Play").assertDoesNotExist()
        // A query that matches only the Play card hides every no-release row.
        onNode(hasSetTextAction()).performTextReplacement("scanner")
        onNodeWithText("Acme Vehicle Scanner").assertExists()
        onAllNodesWithText("No release yet").assertCountEquals(0)

        onNode(hasSetTextAction()).performTextReplacement("")
        // The category chip may sit off screen, so it is scrolled into view before the click.
        onNodeWithText("comms").performScrollTo().performClick()
        onNodeWithText("Acme Messenger").assertExists()
        onNodeWithText("CostaAlert").assertDoesNotExist()
        onAllNodesWithText("No release yet").assertCountEquals(0)
    }

    @Test fun detailsShowTheListingAndGoBack() = runComposeUiTest {
        catalogue.trust()
        // Storing v2 as accepted before launch shows its rows without a check. The server is still
        // needed for the listing screenshot.
        catalogue.storeAccepted(context, 2, twoApps(2))
        CatalogServer(folder.root).use {
            launch()
            onNodeWithText("Acme Auto").performClick()
            onNodeWithText(auto).assertExists()
            onNodeWithText("About Acme Auto").assertExists()
            onNodeWithText("Notes for $auto").assertExists()
            waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Screenshots").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithContentDescription("Back").performClick()
            onNodeWithText("Check now").assertExists()
        }
    }

    @Test fun buttonsReachTheStoreAndAndroid() = runComposeUiTest {
        catalogue.trust()
        catalogue.storeAccepted(context, 2, twoApps(2))
        val selo = "uk.co.cyvovel.selo"
        val pm = shadowOf(context.packageManager)
        // The selo package is installed from Play with a launcher activity, so its row offers Open
        // and that tap has an activity to start.
        pm.installPackage(PackageInfo().apply { packageName = selo; longVersionCode = 1; applicationInfo = ApplicationInfo().apply { packageName = selo } })
        pm.setInstallSourceInfo(selo, null, "com.android.vending")
        pm.addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(selo),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = selo; name = "$selo.Main" } },
        )
        launch()

        onAllNodesWithText("Install")[0].performClick()
        // The install attempt ends in Problem here and leaves a last_attempt_ms entry for the
        // package.
        waitUntil(timeoutMillis = 20_000) { status(auto) is Status.Problem }
        assertTrue(context.getSharedPreferences("pharoah_apps_store", Context.MODE_PRIVATE).contains("last_attempt_ms.$auto"))

        // Setting the status directly gives the tube row a Confirm install button without a real
        // installer session.
        CatalogRefreshWorker.setPackageStatus(tube, Status.AwaitingConfirmation(null))
        onNodeWithText("Confirm install").performScrollTo().performClick()
        waitUntil(timeoutMillis = 20_000) { status(tube) is Status.Problem }

        onNodeWithText("Open").performScrollTo().performClick()
        assertEquals(selo, nextStarted().`package`)
        // Open settings leads to the unknown-sources page for the store's own package.
        onNodeWithText("Open settings").performClick()
        nextStarted().let {
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, it.action)
            assertEquals("package:uk.co.cyvovel.apps", it.dataString)
        }
        // The first Google Play button opens the Play details page of the vehicle scanner.
        onAllNodesWithText("Google Play")[0].performScrollTo().performClick()
        nextStarted().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://play.google.com/store/apps/details?id=uk.co.cyvovel.vehiclescanner", it.dataString)
        }
    }
}
