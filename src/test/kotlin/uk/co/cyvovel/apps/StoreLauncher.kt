/*
 * Runs the whole app under Robolectric and saves screenshots of it. start writes a three-app
 * signed catalogue into target/launch-catalogue, trusts its key, serves the folder through
 * CatalogServer, drives MainActivity to resumed and saves the headless scene. Each tap walks every
 * semantics tree for the first node whose text or content description matches, then presses and
 * releases at that node's centre. save keeps rendering until CatalogRefreshWorker reports no check
 * or row work in progress.
 */
package uk.co.cyvovel.apps

import android.os.Looper
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import catalogserver.CatalogServer
import catalogserver.SignedCatalogue
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.cyvovel.apps.work.CatalogRefreshWorker
import java.io.File

/**
 * Starts the app the way its host does, under Robolectric, against the stand-in catalogue server
 * serving a sample signed catalogue, and writes the screen to target/screens/ after start and after
 * each tap named in -Dtaps (texts, comma-separated). Not a test; run it by name (see the README).
 */
@RunWith(RobolectricTestRunner::class)
class StoreLauncher {
    @Test fun start() {
        // Deleting first keeps files from an earlier run from being served.
        val root = File("target/launch-catalogue").apply { deleteRecursively(); mkdirs() }
        val catalogue = SignedCatalogue(root)
        // The screenshot is written before the entry whose listing names it.
        val screenshot = catalogue.placeholderScreenshot()
        catalogue.publish(catalogue.catalogue(1, listOf(
            catalogue.entry("uk.co.cyvovel.auto", 3, listing = catalogue.listing("Acme Auto", "tools", listOf(screenshot))),
            catalogue.entry("uk.co.cyvovel.tube", 2, listing = catalogue.listing("Acme Tube", "media")),
            catalogue.entry("com.pharoah.shield", 5, listing = catalogue.listing("Acme Shield", "security")),
        ), notices = listOf("Sample catalogue from the stand-in server on this machine.")))
        // The real catalogue's key is not available here: the sample's key is trusted for this run only.
        catalogue.trust()
        val out = File("target/screens").apply { mkdirs() }
        CatalogServer(root).use {
            // composeScene is built lazily on its first read, so it is made only after the
            // activity has been created, started and resumed.
            val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().get()
            val scene = activity.composeScene
            save(scene, File(out, "0-start.png"))
            // With no taps property, the split gives one empty string, which the filter drops.
            // "Install, Back" gives two taps.
            System.getProperty("taps").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
                .forEachIndexed { index, text ->
                    tap(scene, text)
                    // Names follow 0-start.png in tap order, with each run of other characters
                    // turned into a dash: "Check now" as the first tap gives 1-Check-now.png.
                    save(scene, File(out, "${index + 1}-${text.replace(Regex("[^A-Za-z0-9]+"), "-")}.png"))
                }
        }
        println("Screens written to ${out.absolutePath}")
    }

    private fun nodes(scene: ImageComposeScene): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) { all += node; node.children.forEach(::walk) }
        // Every semantics owner is walked, parent before children, so nodes of all owners can be
        // tapped.
        scene.semanticsOwners.forEach { walk(it.rootSemanticsNode) }
        return all
    }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun tap(scene: ImageComposeScene, text: String) {
        // A text must equal one of the node's texts exactly, while a description need only be in
        // its list. With no match the run stops with an error.
        val node = nodes(scene).firstOrNull { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(text)
        } ?: error("no node shows \"$text\"")
        val centre = node.boundsInRoot.center
        scene.sendPointerEvent(PointerEventType.Press, centre)
        scene.sendPointerEvent(PointerEventType.Release, centre)
    }

    /** Renders until the store's work has ended (and a little longer, for images), then writes a PNG. */
    private fun save(scene: ImageComposeScene, file: File) {
        val end = System.currentTimeMillis() + 20_000
        var frames = 0
        // && binds tighter than ||, so 20 frames (about a second at 50 ms each) always run. Frames
        // after those stop when busy() turns false or 20 seconds pass.
        while (frames < 20 || busy() && System.currentTimeMillis() < end) {
            // Idling the main looper runs the coroutines and AWT callbacks that the scene posts
            // there.
            shadowOf(Looper.getMainLooper()).idle()
            scene.render(System.nanoTime())
            Thread.sleep(50)
            frames++
        }
        shadowOf(Looper.getMainLooper()).idle()
        file.writeBytes(scene.render(System.nanoTime()).encodeToData(EncodedImageFormat.PNG)!!.bytes)
    }

    private fun busy() = CatalogRefreshWorker.stateHolder.value.let { state ->
        state.checking || state.rows.any { it.status is app.catalog.CatalogRow.Status.Working }
    }
}
