package app.store

import android.content.Context
import android.util.Log
import app.catalog.parse.PublicKeyLoader
import app.catalog.parse.StoreVerifier
import kotlinx.coroutines.CoroutineScope
import java.io.File

/**
 * Loads one listing image: taken from the listings cache while its content
 * still matches the digest in its name, else downloaded, checked and cached.
 */
class ListingFetchJob(
    val scope: CoroutineScope,
    private val listingName: String,
    private val context: Context,
    private val keyLoader: PublicKeyLoader,
    private val baseUrl: String) : () -> ByteArray? {

    override fun invoke(): ByteArray? {
        // Names that do not match cachePattern yield null. Group 1 is the digest that the content
        // must hash to.
        val digest = cachePattern.matchEntire(listingName)?.groupValues?.get(1) ?: return null
        // Nothing is loaded unless the catalog is available.
        loadCachedCatalog(context, keyLoader) ?: return null
        val dir = File(context.cacheDir, "examplestore-listings").apply { mkdirs() }
        val file = File(dir, listingName)
        // The cached copy is used only if it holds 1 to 409600 bytes and its SHA-256 still
        // matches. Otherwise it is fetched again.
        file.takeIf { it.isFile && it.length() in 1L..409600L }
            ?.let { runCatching(it::readBytes).getOrNull() }
            ?.takeIf { StoreVerifier.sha256Hex(it).equals(digest, ignoreCase = true) }
            ?.let { return it }

        val bytes = runCatching {
            // Passes the same 409600-byte limit that the cache check uses.
            fetchBytes(409600, "${baseUrl.trimEnd('/')}/v1/listing/$listingName")
        }.getOrNull() ?: return null
        if (!StoreVerifier.sha256Hex(bytes).equals(digest, ignoreCase = true)) {
            Log.w("ExampleStore", "store: listing image hash mismatch for $listingName")
            return null
        }
        // A failed cache write is ignored, and the verified bytes are still returned.
        runCatching { file.writeBytes(bytes) }
        return bytes
    }
}
