/*
 * Downloads each icon URL of a store listing, decodes the bytes into Compose bitmaps and publishes
 * the results to a shared state. Fetches run one after another on the IO dispatcher. Decoding and
 * the state write stay in the caller's context.
 */
package app.ui

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import app.net.IconRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.store.PublicKeyList
import uk.co.cyvovel.apps.catalog.StoreCatalog

internal class ListingIconsLoader(
    private val listing: StoreCatalog.Listing?,
    private val context: Context,
    private val iconsState: MutableState<List<ImageBitmap>>
) {
    private suspend fun fetchIcon(url: String): ByteArray? = withContext(Dispatchers.IO) {
        IconRequest(context, url, "https://catalog.example", null, PublicKeyList.keys).fetch()
    }

    // Icons that fail to download or decode are skipped.
    suspend fun CoroutineScope.loadIcons() {
        val loadedIcons = ArrayList<ImageBitmap>()
        // A null listing yields an empty loop, so the state is set to an empty list rather than
        // left unchanged.
        for (url in listing?.urls ?: emptyList()) {
            val bytes = fetchIcon(url)
            val icon: ImageBitmap? = runCatching {
                // A null fetch result short-circuits to null; decodeByteArray returning null or
                // throwing also ends as null.
                bytes?.let { bitmap -> BitmapFactory.decodeByteArray(bitmap, 0, bitmap.size) }?.asImageBitmap()
            }.getOrNull()
            if (icon != null) {
                loadedIcons.add(icon)
            }
        }
        // The state is written once, after every URL is tried, so observers never see a partial
        // list; icons keep the listing's URL order.
        iconsState.value = loadedIcons
    }
}
