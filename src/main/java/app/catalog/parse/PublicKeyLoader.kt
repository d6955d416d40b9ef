/*
 * Turns configured key strings into Ed25519 verifiers in input order, dropping any entry that
 * fails, so keys can end up empty.
 */
package app.catalog.parse

import android.util.Log

import com.google.crypto.tink.subtle.Ed25519Verify

import java.util.Base64

/** Decodes base64url catalogue keys of 32 bytes, skipping blank and malformed entries. */
class PublicKeyLoader(pubKeysB64Url: List<String>) {
    val keys: ArrayList<Ed25519Verify> = pubKeysB64Url.mapNotNullTo(ArrayList()) { entry ->
        val trimmed = entry.trim()
        if (trimmed.isEmpty()) return@mapNotNullTo null
        try {
            // Trailing padding is stripped, so padded and unpadded forms both decode; 32 bytes
            // take 43 characters unpadded.
            val bytes = Base64.getUrlDecoder().decode(trimmed.trimEnd('='))
            require(bytes.size == 32) { "expected 32 bytes, got ${bytes.size}" }
            Ed25519Verify(bytes)
        } catch (e: Exception) {
            Log.w("AcmeApps", "store: ignoring malformed catalogue key (${e.message})")
            null
        }
    }

    companion object {
        fun createDefault(): PublicKeyLoader = SplitTermsLambda()
    }
}
