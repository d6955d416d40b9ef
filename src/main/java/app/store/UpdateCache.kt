/*
 * Fetches store data over HTTPS and checks the local copies before they are used.
 * loadCachedCatalog re-verifies the catalogue saved in shared preferences, and downloadFile stages
 * an update through a partial file, with optional Range resume, a size cap and a free-space check.
 * fetchBytes reads a bounded object into memory, and sha256Hex hashes a file into the form of a
 * cached image name. All network paths open their connection through connectionOpener and refuse
 * non-HTTPS URLs and redirects. downloadFile calls openRangeStream, which falls back to
 * openHttpsStream when there is no offset or the server answers 416. Whoever receives a connection
 * must disconnect it.
 */
package app.store

import android.content.Context
import android.util.Base64
import android.util.Log
import app.catalog.parse.PublicKeyLoader
import app.catalog.parse.Rejected
import app.catalog.parse.Valid
import app.store.install.SpaceCheck
import app.store.session.SessionStore
import uk.co.cyvovel.apps.catalog.StoreCatalog.Catalog
import uk.co.cyvovel.apps.catalog.UpdateCatalogVerifier
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale

/**
 * Every request here opens its connection through this function. Each caller checks the protocol
 * against https first, so the cast only ever sees an HTTP(S) connection.
 */
internal val connectionOpener: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection }

/** Cached image file names: a lowercase SHA-256 hex digest with a .webp or .png extension. */
internal val cachePattern = Regex("^([0-9a-f]{64})\\.(webp|png)$")

/** Staging directory for downloaded update files. */
internal fun updatesDir(context: Context): File =
    File(context.cacheDir, "pharoah-apps-updates").apply { mkdirs() }

/**
 * Returns the saved catalogue only when UpdateCatalogVerifier accepts its bytes and signature,
 * given the key source [verifier] and the stored catalogue floor. A missing preference or a
 * Rejected result gives null, so callers treat every such case as no cache.
 */
internal fun loadCachedCatalog(context: Context, verifier: PublicKeyLoader): Catalog? {
    // Both preferences are read under the session lock so the bytes and signature come from the
    // same write. Invalid Base64 counts as no cache.
    val cached = synchronized(SessionStore.lock) {
        val prefs = context.getSharedPreferences("pharoah_apps_store", Context.MODE_PRIVATE)
        val bytesB64 = prefs.getString("catalog_bytes_b64", null)
        val sig = prefs.getString("catalog_sig_b64", null)
        if (bytesB64 != null && sig != null) {
            try {
                // Only the catalogue text is Base64-decoded here; the signature string goes to the
                // verifier exactly as stored.
                Base64.decode(bytesB64, Base64.NO_WRAP) to sig
            } catch (_: Exception) {
                null
            }
        } else {
            null
        }
    } ?: return null
    val (bytes, sig) = cached
    return when (
        val result = UpdateCatalogVerifier.verifyCatalog(
            bytes, sig, SessionStore.catalogFloor(context),
            verifier = verifier,
        )
    ) {
        is Valid -> result.catalog
        is Rejected -> {
            // A rejected cache is only logged and ignored; the stored preferences are left in
            // place, so the next load verifies them again.
            Log.w("NimbusStore", "store: cached catalogue failed re-verification — ignored (${result.reason})")
            null
        }
    }
}

/**
 * Verifies with UpdateCatalogVerifier.defaultKeyLoader instead of a caller-supplied key source.
 */
internal fun loadDefaultCachedCatalog(context: Context): Catalog? =
    loadCachedCatalog(
        context,
        verifier = UpdateCatalogVerifier.defaultKeyLoader,
    )

/** Downloads the HTTPS [url] to [dest] through [partial], resuming a partial download when the server allows it. */
internal fun downloadFile(context: Context, url: String, dest: File, partial: File) {
    // Resume a partial body only if it is under the 250 MiB cap.
    var existing = if (
        partial.isFile && partial.length() > 0 &&
        partial.length() < 250L * 1024 * 1024
    ) partial.length() else 0L
    // A Range header is sent only when existing is positive; resumed reports whether the server
    // really answered 206.
    var (conn, body, resumed) = openRangeStream(url, existing)
    try {
        // A non-206 reply carries the whole body from byte 0, so a leftover partial file must go;
        // otherwise the output stream, opened in append mode only when resumed, would not truncate
        // it cleanly.
        val restart = !resumed && partial.exists()
        if (restart) { partial.delete(); existing = 0L }
        // The server agreed to resume but the partial file no longer matches the requested
        // offset: drop it and fetch the full body from 0.
        if (resumed && (!partial.isFile || partial.length() != existing)) {
            conn.disconnect()
            partial.delete()
            existing = 0L
            // Offset 0 makes openRangeStream send no Range header, so resumed comes back false and
            // the output file below is opened without append.
            val r = openRangeStream(url, 0L)
            conn = r.first; body = r.second; resumed = r.third
        }
        // Pre-flight size and free-space checks
        val remaining = conn.contentLengthLong
        // On a 206 the Content-Length counts only the remaining bytes, so the total is the resumed
        // offset plus that; for example, 100 MiB on disk plus 50 MiB remaining gives 150 MiB. An
        // unknown length (-1) falls through to Ok, and the mid-stream cap then applies.
        val knownLen = if (resumed && remaining > 0) existing + remaining else remaining
        // If free space cannot be read, 0 is assumed, so any known length fails as Insufficient.
        val freeSpace = runCatching { context.cacheDir.usableSpace }.getOrDefault(0L)
        // 262_144_000 is 250 MiB, the same cap used when deciding whether to resume.
        val spaceCheck = if (knownLen > 262_144_000L) {
            SpaceCheck.TooLarge(knownLen)
        } else if (knownLen > 0) {
            // Requires twice the download size plus 64 MiB free.
            val need = 2 * knownLen + 67_108_864L
            // For example, a 100 MiB download needs 2 × 100 + 64 = 264 MiB free.
            if (freeSpace < need) SpaceCheck.Insufficient(need, freeSpace) else SpaceCheck.Ok
        } else {
            SpaceCheck.Ok
        }
        when (spaceCheck) {
            is SpaceCheck.TooLarge -> {
                // Only the oversized case deletes the partial file; a space shortfall keeps it so
                // a later attempt can resume.
                partial.delete()
                throw IOException("Download exceeds maximum allowed size (${spaceCheck.size} bytes)")
            }
            is SpaceCheck.Insufficient -> {
                // Both figures are shown in whole MiB, rounded down by integer division.
                throw IOException(
                    "Not enough storage space: need ${spaceCheck.need / 1048576} MB, have ${spaceCheck.available / 1048576} MB"
                )
            }
            SpaceCheck.Ok -> Unit
        }
        // When resuming, the bytes already on disk count towards the size cap.
        var cum = if (resumed) existing else 0L
        // The output file closes before the input stream, and both close before the finally
        // disconnects the connection.
        body.use { input ->
            java.io.FileOutputStream(partial, resumed).use { out ->
                val buf = ByteArray(65_536)
                while (true) {
                    // read returns -1 only at end of stream; a read of 0 bytes adds nothing and
                    // the loop reads again.
                    val read = input.read(buf); if (read < 0) break
                    cum += read
                    // The cap is checked before each write, so the partial file never holds bytes
                    // beyond it.
                    if (cum > 262_144_000L) {
                        // For example, a download resumed at 200 MiB with no Content-Length throws
                        // once more than 50 MiB has arrived. The whole partial file is deleted,
                        // including the part that was resumed.
                        partial.delete()
                        throw IOException("Download exceeded 262144000 bytes mid-stream")
                    }
                    out.write(buf, 0, read)
                }
                out.flush()
            }
        }
        // When resuming, cum starts at the existing size, so this only fires when there are no
        // bytes at all.
        if (cum == 0L) {
            // Empty response: discard the partial file rather than moving an empty file to dest.
            partial.delete()
            throw IOException("Download file was empty")
        }
        // If the rename fails, the file is copied instead, and the partial is deleted whether or
        // not the copy succeeds.
        if (!partial.renameTo(dest)) {
            try { partial.copyTo(dest, overwrite = true) } finally { partial.delete() }
        }
    } finally {
        // This disconnects whichever connection conn holds at this point; when the fetch was
        // restarted from 0, the first connection was already disconnected before conn was
        // reassigned.
        conn.disconnect()
    }
}

/** Returns (connection, stream, resumed?) — resumed true only on a 206 response. */
internal fun openRangeStream(urlStr: String, from: Long): Triple<HttpURLConnection, InputStream, Boolean> {
    // With no positive offset no Range header is sent, and the result is never marked resumed.
    if (from <= 0) { val (c, s) = openHttpsStream(urlStr); return Triple(c, s, false) }
    val url = URL(urlStr)
    // require throws IllegalArgumentException, not IOException, so a caller that catches only
    // IOException does not catch a non-HTTPS URL.
    require(url.protocol == "https") { "Nimbus Store URL must be HTTPS" }
    val conn = connectionOpener(url).apply {
        connectTimeout = 15_000
        readTimeout = 60_000
        // Redirects are not followed, so a 3xx status reaches the else branch below and throws.
        instanceFollowRedirects = false
        setRequestProperty("Range", "bytes=$from-")
    }
    // A failed status read still disconnects before rethrowing.
    val code = try { conn.responseCode } catch (e: Exception) { conn.disconnect(); throw e }
    // conn.url is the URL actually reached, so the HTTPS rule also covers any redirect the handler
    // followed.
    val finalScheme = conn.url.protocol.lowercase(Locale.ROOT)
    if (finalScheme != "https") { conn.disconnect(); throw IOException("Non-HTTPS redirect") }
    return when {
        code == 206 -> Triple(conn, conn.inputStream, true)
        // Any other 2xx means the server ignored the Range header and sent the whole body, so the
        // caller has to restart from byte 0.
        code in 200..299 -> Triple(conn, conn.inputStream, false)
        // 416 means the requested offset is past the end of the resource, so the whole file is
        // fetched again without a Range header. The caller then sees resumed false and deletes the
        // stale partial.
        code == 416 -> { conn.disconnect(); val (c, s) = openHttpsStream(urlStr); Triple(c, s, false) }
        else -> { conn.disconnect(); throw IOException("HTTP $code") }
    }
}

/** Reads one byte past [maxBytes] so that an oversized response is detected. */
internal fun fetchBytes(maxBytes: Int, urlStr: String): ByteArray {
    // The whole body is held in memory, so maxBytes bounds memory use. A maxBytes of Int.MAX_VALUE
    // overflows the buffer size to a negative number, and ByteArray then throws.
    val (conn, stream) = openHttpsStream(urlStr)
    try {
        // For example, maxBytes 1024 gives a 1025-byte buffer. The loop stops once it is full, and
        // off reaching 1025 marks an oversized body.
        val buf = ByteArray(maxBytes + 1)
        var off = 0
        stream.use { input ->
            while (off < buf.size) {
                val n = input.read(buf, off, buf.size - off)
                if (n < 0) break
                off += n
            }
        }
        // A body of exactly maxBytes passes; only a longer one throws. copyOf trims the buffer to
        // the bytes actually read.
        if (off > maxBytes) throw IOException("object exceeded $maxBytes bytes")
        return buf.copyOf(off)
    } finally {
        conn.disconnect()
    }
}

/** HTTPS-only connect that does not follow redirects; returns the connection and its open stream. */
internal fun openHttpsStream(urlStr: String): Pair<HttpURLConnection, InputStream> {
    // Same connection setup as openRangeStream but with no Range header. Any status outside
    // 200..299, including 3xx and 416, disconnects and throws.
    val url = URL(urlStr)
    require(url.protocol == "https") { "Nimbus Store URL must be HTTPS" }
    val conn = connectionOpener(url).apply {
        connectTimeout = 15_000
        readTimeout = 60_000
        instanceFollowRedirects = false  // redirects are not followed
    }
    val code = try { conn.responseCode } catch (e: Exception) { conn.disconnect(); throw e }
    val finalScheme = conn.url.protocol.lowercase(Locale.ROOT)
    if (finalScheme != "https") { conn.disconnect(); throw IOException("Non-HTTPS redirect") }
    if (code !in 200..299) { conn.disconnect(); throw IOException("HTTP $code") }
    // The caller owns both the connection and the stream and must disconnect once it has finished
    // reading.
    return conn to conn.inputStream
}

/**
 * Streams the file in 64 KiB blocks, so a large file is hashed without loading it whole.
 */
internal fun sha256Hex(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buf = ByteArray(65_536)
        while (true) { val n = input.read(buf); if (n < 0) break; digest.update(buf, 0, n) }
    }
    // Two-digit lowercase hex per byte gives 64 characters, the form cachePattern expects.
    return digest.digest().joinToString("") { "%02x".format(it) }
}
