/*
 * Turns base64url key strings into Ed25519 verifiers held in keys at construction; blank tokens
 * are skipped and malformed ones logged and dropped, so keys may be shorter than the input or
 * empty.
 */
package app.store

import android.util.Log
import com.google.crypto.tink.subtle.Ed25519Verify
import java.util.Base64

/** Catalogue signing keys decoded from base64url; malformed entries are logged and skipped. */
class PublicKeyList(pubKeysB64Url: ArrayList<String>) {

    val keys: ArrayList<Ed25519Verify> = ArrayList<Ed25519Verify>().apply {
        pubKeysB64Url.forEach { b64 ->
            val token = b64.trim()
            if (token.isEmpty()) return@forEach
            val sig = try {
                // Trailing '=' is stripped, so padded and unpadded tokens decode alike.
                val raw = Base64.getUrlDecoder().decode(token.trimEnd('='))
                require(raw.size == 32) { "expected 32 bytes, got ${raw.size}" }
                Ed25519Verify(raw)
            } catch (e: Exception) {
                Log.w("NimbusApps", "store: ignoring malformed catalogue key (${e.message})"); return@forEach
            }
            add(sig)
        }
    }
}
