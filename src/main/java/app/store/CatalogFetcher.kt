/*
 * Downloads a catalogue body and its detached signature from the configured base URL, checks them
 * against the loaded public keys and a stored minimum version, and persists an accepted catalogue
 * in shared preferences. fetch runs the two downloads in order and passes both, with the floor
 * from SessionStore, to UpdateCatalogVerifier. It then holds the SessionStore monitor to re-check
 * and write the version, fetch time, stored body and signature, and seen package names in one
 * commit. Network errors, rejections, refused writes and failed commits all give a FailedResult,
 * and only a committed catalogue gives an OkResult.
 */
package app.store

import android.content.Context
import android.util.Base64
import app.catalog.parse.PublicKeyLoader
import app.catalog.parse.Rejected
import app.catalog.parse.Valid
import app.store.session.SessionStore
import uk.co.cyvovel.apps.catalog.UPDATE_CATALOG_MAX_BYTES
import uk.co.cyvovel.apps.catalog.UpdateCatalogVerifier
import java.util.concurrent.CancellationException
import kotlin.math.max

/**
 * Fetches, verifies, and persists the signed store catalogue.
 */
class CatalogFetcher(
    private val keyLoader: PublicKeyLoader,
    private val baseUrl: String,
    private val context: Context,
) {
    suspend fun fetch(): CatalogResult {
        // Trailing slashes are trimmed before the length test, so a base URL made only of slashes
        // counts as unset. With no keys, nothing could be verified, so the network is never
        // touched.
        if (keyLoader.keys.isEmpty() || baseUrl.trimEnd('/').length == 0) {
            return FailedResult("SampleStore updates are not configured on this build")
        }
        // Removing trailing "/" makes the joined paths below contain exactly one slash before v1.
        val base = baseUrl.trimEnd('/')
        @Suppress("TooGenericExceptionCaught")
        val catalogueBytes: ByteArray = try {
            // The body is capped at UPDATE_CATALOG_MAX_BYTES (256 KiB) and the signature at 4096 bytes.
            fetchBytes(UPDATE_CATALOG_MAX_BYTES, "$base/v1/catalog.json")
        } catch (e: CancellationException) {
            // Rethrowing lets coroutine cancellation propagate instead of being reported as an
            // unreachable server. This catch must stay ahead of the Throwable one.
            throw e
        } catch (e: Throwable) {
            // The log keeps the exception class and message for diagnosis, while the caller only
            // gets a generic reason.
            android.util.Log.w(
                "SampleStore",
                "store: catalogue fetch failed: ${e.javaClass.simpleName}: ${e.message}",
            )
            return FailedResult("Could not reach the update server")
        }
        @Suppress("TooGenericExceptionCaught")
        val signatureBase64: String = try {
            // The signature is read as text and trimmed, so a trailing newline in the file never
            // reaches the verifier.
            fetchBytes(4096, "$base/v1/catalog.sig")
                .decodeToString().trim()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            android.util.Log.w(
                "SampleStore",
                "store: signature fetch failed: ${e.javaClass.simpleName}: ${e.message}",
            )
            return FailedResult("Could not reach the update server")
        }

        // This floor feeds the verifier's first check. It is read again under the lock below,
        // because another fetch may have raised it in the meantime.
        val floor = SessionStore.catalogFloor(context)
        val verified = UpdateCatalogVerifier.verifyCatalog(catalogueBytes, signatureBase64, floor, keyLoader)
        return when (verified) {
            is Rejected -> {
                android.util.Log.w("SampleStore", "store: catalogue rejected — ${verified.reason}")
                FailedResult(verified.reason)
            }
            is Valid -> {
                // Re-read the floor under the same lock that writes it, and advance it in one
                // commit together with the bytes and signature it witnesses. An equal version is
                // accepted only when it carries exactly the stored bytes and signature (or fills
                // an empty slot), and only when the clock has moved past the last fetch.
                val now = System.currentTimeMillis()
                val catalog = verified.catalog
                // The block yields false for every refusal and for a failed commit, and true only
                // after a successful commit.
                val accepted = synchronized(SessionStore) {
                    val prefs = context.getSharedPreferences("pharoah_apps_store", Context.MODE_PRIVATE)
                    // A missing version reads as 0, so on first use any non-negative catalogue
                    // version passes the check below.
                    val currentFloor = prefs.getInt("catalog_version", 0)
                    // A strictly lower version is a replay. For example, stored 7 and fetched 6
                    // returns false and writes nothing.
                    if (catalog.catalogVersion < currentFloor) {
                        return@synchronized false
                    } else {
                        val currentFetchMs = prefs.getLong("last_catalog_fetch_ms", 0L)
                        // NO_WRAP produces a single line, so the exact string comparison against
                        // the stored copy is not affected by line breaks.
                        val b64Bytes = Base64.encodeToString(catalogueBytes, Base64.NO_WRAP)
                        if (catalog.catalogVersion == currentFloor) {
                            val currentB64 = prefs.getString("catalog_bytes_b64", null)
                            val currentSigB64 = prefs.getString("catalog_sig_b64", null)
                            // A stored body must match exactly; an empty slot is filled, never a
                            // non-empty one replaced.
                            if (currentB64 != null && (currentB64 != b64Bytes || currentSigB64 != signatureBase64)) {
                                return@synchronized false
                            } else if (now <= currentFetchMs) {
                                // The clock must pass the last fetch. If the stored value is 1000
                                // and now is 1000 or less, the same version is refused.
                                return@synchronized false
                            } else {
                                val currentSeen = prefs.getStringSet(
                                    "seen_packages",
                                    emptySet(),
                                ) ?: emptySet()
                                val editor = prefs.edit()
                                editor.putLong("last_catalog_fetch_ms", now)
                                // The body and signature are written only into an empty slot.
                                // Otherwise they already equal the stored pair, which the check
                                // above ensured.
                                if (currentB64 == null) {
                                    editor.putString("catalog_bytes_b64", b64Bytes)
                                    editor.putString("catalog_sig_b64", signatureBase64)
                                }
                                // Seen package names only ever grow: new names are unioned in, and
                                // an empty app list leaves the stored set untouched.
                                if (catalog.apps.isNotEmpty()) {
                                    editor.putStringSet(
                                        "seen_packages",
                                        currentSeen + catalog.apps.map { it.packageName },
                                    )
                                }
                                // commit is synchronous and returns whether the write reached
                                // storage, so the outcome is known before the lock is released.
                                val committed = editor.commit()
                                if (!committed) android.util.Log.w("SampleStore", "store: failed to commit catalogue fetch timestamp")
                                committed
                            }
                        } else {
                            val currentSeen = prefs.getStringSet(
                                "seen_packages",
                                emptySet(),
                            ) ?: emptySet()
                            val editor = prefs.edit()
                            // A higher version advances the floor. For example, stored 7 and
                            // fetched 9 gives floor 9, with the body and signature replaced.
                            editor.putInt("catalog_version", catalog.catalogVersion)
                            // max stops the stored fetch time from moving backwards if the clock
                            // was set back. With stored 5000 and now 4000, 5000 is kept.
                            editor.putLong("last_catalog_fetch_ms", max(now, currentFetchMs))
                            editor.putString("catalog_bytes_b64", b64Bytes)
                            editor.putString("catalog_sig_b64", signatureBase64)
                            if (catalog.apps.isNotEmpty()) {
                                editor.putStringSet(
                                    "seen_packages",
                                    currentSeen + catalog.apps.map { it.packageName },
                                )
                            }
                            val committed = editor.commit()
                            if (!committed) android.util.Log.w("SampleStore", "store: failed to commit catalogue v${catalog.catalogVersion} to SharedPreferences")
                            committed
                        }
                    }
                }
                // Only a committed catalogue is accepted.
                if (accepted) {
                    android.util.Log.i(
                        "SampleStore",
                        "store: catalogue v${catalog.catalogVersion} accepted " +
                            "(${catalog.apps.size} app(s))",
                    )
                    // The caller receives the parsed catalogue only after it has been committed.
                    OkResult(catalog)
                } else {
                    // The floor shown in this message is read again after the lock is released.
                    val reason = "catalogue version ${catalog.catalogVersion} is older than " +
                        "floor ${SessionStore.catalogFloor(context)} (replay refused)"
                    android.util.Log.w("SampleStore", "store: catalogue rejected — $reason")
                    FailedResult(reason)
                }
            }
        }
    }
}
