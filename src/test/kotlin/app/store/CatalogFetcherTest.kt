/*
 * Robolectric tests for CatalogFetcher, loadCachedCatalog and ListingFetchJob against a
 * CatalogServer that serves the temporary folder. Each test signs with its own SignedCatalogue
 * keys and fetches with the same keys. The assertions read back the preferences the fetcher
 * writes: version floor, Base64 catalogue bytes, signature text and seen packages.
 */
package app.store

import android.content.Context
import android.util.Base64
import catalogserver.CatalogServer
import catalogserver.SignedCatalogue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CatalogFetcherTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var catalogue: SignedCatalogue
    /**
     * Nullable so that a test can close the server early and clear it, letting stop skip a second
     * close.
     */
    private var server: CatalogServer? = null
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val prefs get() = context.getSharedPreferences("pharoah_apps_store", Context.MODE_PRIVATE)

    @Before fun start() {
        catalogue = SignedCatalogue(folder.root)
        server = CatalogServer(folder.root)
    }

    @After fun stop() { server?.close() }

    /**
     * Every fetch uses this test's keys and the same base URL, so only what is published changes
     * between calls.
     */
    private fun fetch() = runBlocking { CatalogFetcher(catalogue.keys(), "https://apps.acme.example", context).fetch() }

    private fun twoApps(version: Int) = catalogue.catalogue(
        version,
        listOf(catalogue.entry("uk.co.cyvovel.auto", 3), catalogue.entry("co.pharoah.scarab", 7)),
    )

    /**
     * The cast throws ClassCastException if the fetch was accepted, failing the test on an
     * unexpected success.
     */
    private fun refusal(): String = (fetch() as FailedResult).reason

    /**
     * A good fetch stores the version, the exact bytes, the served signature text trimmed of
     * whitespace, and the set of listed packages.
     */
    @Test fun checkNowStoresTheVerifiedCatalogue() {
        val bytes = catalogue.publish(twoApps(4))
        val result = fetch() as OkResult
        assertEquals(listOf("uk.co.cyvovel.auto", "co.pharoah.scarab"), result.catalog.apps.map { it.packageName })
        assertEquals(4, prefs.getInt("catalog_version", 0))
        assertArrayEquals(bytes, Base64.decode(prefs.getString("catalog_bytes_b64", null), Base64.NO_WRAP))
        assertEquals(folder.root.resolve("v1/catalog.sig").readText().trim(), prefs.getString("catalog_sig_b64", null))
        assertEquals(setOf("uk.co.cyvovel.auto", "co.pharoah.scarab"), prefs.getStringSet("seen_packages", null))
    }

    @Test fun refusesCataloguesThatBreakTheRules() {
        val good = twoApps(5)
        // The signature is well formed but made by a different SignedCatalogue's key.
        catalogue.publish(good, SignedCatalogue(folder.newFolder()).sign(good))
        assertEquals("Update catalogue signature did not verify", refusal())
        // One byte near the end is changed while the signature of the original bytes is kept.
        catalogue.publish(good.copyOf().also { it[it.size - 2] = ' '.code.toByte() }, catalogue.sign(good))
        assertEquals("Update catalogue signature did not verify", refusal())
        catalogue.publish(catalogue.catalogue(5, emptyList(), schema = 2))
        assertEquals("Update catalogue uses an unsupported format (v2)", refusal())

        fun withApps(vararg apps: JsonObject) = catalogue.publish(catalogue.catalogue(5, apps.toList()))
        val auto = catalogue.entry("uk.co.cyvovel.auto", 3)
        // A duplicate entry is refused even when other valid entries come before it.
        withApps(catalogue.entry("uk.co.cyvovel.tube", 1), auto, auto)
        assertEquals("Update catalogue listed uk.co.cyvovel.auto twice — refused", refusal())
        withApps(JsonObject(auto + ("package" to JsonPrimitive("com.example.other"))))
        assertEquals("Update catalogue named an unexpected app (com.example.other) — refused", refusal())
        val url = (auto["apkUrl"] as JsonPrimitive).content
        withApps(JsonObject(auto + ("apkUrl" to JsonPrimitive(url.replace("https:", "http:")))))
        assertEquals("uk.co.cyvovel.auto: download link was not HTTPS — refused", refusal())
        // Changing the version segment of the path makes the link disagree with the entry's
        // version 3.
        withApps(JsonObject(auto + ("apkUrl" to JsonPrimitive(url.replace("/3/", "/4/")))))
        assertEquals("uk.co.cyvovel.auto: download link does not match its entry — refused", refusal())
        withApps(JsonObject(auto + ("price" to JsonPrimitive(0))))
        assertEquals("apps[0].price is reserved and refused in phase 1", refusal())

        // Replay: an older version than the stored floor, and the same version with other bytes.
        catalogue.publish(good)
        assertTrue(fetch() is OkResult)
        catalogue.publish(twoApps(4))
        assertEquals("Update catalogue is older than one already accepted (v4 < v5) — refused", refusal())
        catalogue.publish(catalogue.catalogue(5, listOf(auto)))
        assertEquals("catalogue version 5 is older than floor 5 (replay refused)", refusal())
    }

    @Test fun unreachableServerIsReported() {
        server?.close()
        server = null
        assertEquals("Could not reach the update server", refusal())
    }

    @Test fun cachedCatalogueIsVerifiedAgain() {
        catalogue.publish(twoApps(2))
        assertTrue(fetch() is OkResult)
        assertEquals(2, loadCachedCatalog(context, catalogue.keys())?.catalogVersion)
        // Same version with one byte changed, written over the cached bytes while the old
        // signature stays; re-verification rejects it, and the loader returns null.
        val altered = twoApps(2).also { it[it.size - 2] = ' '.code.toByte() }
        prefs.edit().putString("catalog_bytes_b64", Base64.encodeToString(altered, Base64.NO_WRAP)).commit()
        assertNull(loadCachedCatalog(context, catalogue.keys()))
    }

    @Test fun listingImagesAreCheckedAndCached() {
        catalogue.publish(twoApps(1))
        assertTrue(fetch() is OkResult)
        val name = catalogue.image(byteArrayOf(1, 2, 3))
        // Runs a ListingFetchJob inside runBlocking, with this test's keys, for one image name.
        val job = { n: String -> runBlocking { ListingFetchJob(this, n, context, catalogue.keys(), "https://apps.acme.example")() } }
        assertArrayEquals(byteArrayOf(1, 2, 3), job(name))
        folder.root.resolve("v1/listing/$name").delete()
        // The server copy is gone, so a non-null result can only have come from the local cache.
        assertNotNull("served from the cache", job(name))
        val forged = catalogue.image(byteArrayOf(4)).let { folder.root.resolve("v1/listing/$it") }
        forged.writeBytes(byteArrayOf(5))
        // The file name was made for other bytes, so the served content does not match its name
        // and the job returns null.
        assertNull(job(forged.name))
    }
}
