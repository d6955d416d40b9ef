/*
 * Lays out a signed catalogue tree under root and records accepted catalogues in preferences.
 * entry and image write their files under names that carry the SHA-256 of the bytes, and return
 * the JSON or name to embed. listing and catalogue only build JSON, and publish writes the
 * catalogue bytes with their signature under v1, so files must be written before the catalogue
 * that names them is published. Each instance makes a fresh Ed25519 key pair. trust and untrust
 * change the app's shared default key list, so a test that trusts must untrust, or the key stays
 * for later tests in the same process.
 */
package catalogserver

import android.content.Context
import app.catalog.parse.PublicKeyLoader
import app.catalog.parse.StoreVerifier
import com.google.crypto.tink.subtle.Ed25519Sign
import com.google.crypto.tink.subtle.Ed25519Verify
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import uk.co.cyvovel.apps.catalog.UpdateCatalogVerifier
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO

/** Writes catalogues signed with a key pair made for the tests into the folder that [CatalogServer] serves. */
class SignedCatalogue(val root: File) {
    val keyPair: Ed25519Sign.KeyPair = Ed25519Sign.KeyPair.newKeyPair()
    /**
     * URL-safe Base64 without padding is the form keys() hands to PublicKeyLoader. The signatures
     * written elsewhere use standard padded Base64.
     */
    val publicKey: String = Base64.getUrlEncoder().withoutPadding().encodeToString(keyPair.publicKey)

    fun keys() = PublicKeyLoader(listOf(publicKey))

    /**
     * One instance is kept so that untrust removes the very object that trust added.
     */
    private val verifier = Ed25519Verify(keyPair.publicKey)

    /** Adds this key to the app's default key list, in memory only; [untrust] takes it out again. */
    fun trust() = UpdateCatalogVerifier.defaultKeyLoader.keys.add(verifier)

    fun untrust() = UpdateCatalogVerifier.defaultKeyLoader.keys.remove(verifier)

    /** Stores [bytes] as the catalogue this phone accepted, as a fetch would. */
    fun storeAccepted(context: Context, catalogVersion: Int, bytes: ByteArray) {
        // commit() writes synchronously, so the values are in place before an activity launched
        // next reads them.
        context.getSharedPreferences("pharoah_apps_store", Context.MODE_PRIVATE).edit()
            .putInt("catalog_version", catalogVersion)
            .putString("catalog_bytes_b64", android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP))
            .putString("catalog_sig_b64", Base64.getEncoder().encodeToString(sign(bytes)))
            .commit()
    }

    /**
     * Ed25519 signing is deterministic, so the same bytes always give the same signature.
     */
    fun sign(bytes: ByteArray): ByteArray = Ed25519Sign(keyPair.privateKey).sign(bytes)

    /** An entry whose APK (of [apk] bytes) is served at its catalogue path. */
    fun entry(pkg: String, versionCode: Int, apk: ByteArray = "apk $pkg $versionCode".toByteArray(), listing: JsonObject? = null): JsonObject {
        val sha256 = StoreVerifier.sha256Hex(apk)
        // apkUrl ends in this same path. Because the path holds the hash, distinct APK bytes never
        // share a file.
        val path = "/v1/apk/$pkg/$versionCode/$sha256.apk"
        File(root, path).apply { parentFile.mkdirs() }.writeBytes(apk)
        return buildJsonObject {
            put("package", pkg)
            put("versionCode", versionCode)
            put("versionName", "1.$versionCode")
            put("apkUrl", "https://apps.acme.example$path")
            put("sha256", sha256)
            // getValue throws for packages without a pinned signer, so only pinned packages can be
            // listed.
            put("signerSha256", StoreVerifier.signerSha256ByPackage.getValue(pkg))
            put("notes", "Notes for $pkg")
            put("sizeBytes", apk.size)
            put("installAllowed", true)
            // With no listing the key is left out rather than written as null.
            listing?.let { put("listing", it) }
        }
    }

    /** A listing image served under its SHA-256 name; returns that name. */
    fun image(bytes: ByteArray, ext: String = "png"): String {
        val name = "${StoreVerifier.sha256Hex(bytes)}.$ext"
        // Equal bytes give an equal name and overwrite the same file.
        File(root, "v1/listing/$name").apply { parentFile.mkdirs() }.writeBytes(bytes)
        return name
    }

    /** A listing screenshot (one plain shape, as a PNG) served under its SHA-256 name; returns that name. */
    fun placeholderScreenshot(): String {
        val picture = BufferedImage(240, 140, BufferedImage.TYPE_INT_RGB)
        picture.createGraphics().apply {
            color = Color(0x1E6FD9)
            fillRect(0, 0, 240, 140)
            dispose()
        }
        return image(ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray())
    }

    fun listing(title: String, category: String, screenshots: List<String> = emptyList()) = buildJsonObject {
        put("title", title)
        put("summary", "About $title")
        put("category", category)
        putJsonArray("screenshots") { screenshots.forEach { add(JsonPrimitive(it)) } }
        putJsonArray("abis") { add(JsonPrimitive("any")) }
        put("privacyUrl", "https://apps.acme.example/privacy")
    }

    fun catalogue(catalogVersion: Int, apps: List<JsonElement>, schema: Int = 1, notices: List<String> = emptyList()) =
        buildJsonObject {
            put("schema", schema)
            put("catalogVersion", catalogVersion)
            putJsonArray("apps") { apps.forEach { add(it) } }
            putJsonArray("notices") { notices.forEach { add(JsonPrimitive(it)) } }
        }.toString().toByteArray()

    /** Serves [bytes] as catalog.json with [signature] (by default its own) as catalog.sig. */
    fun publish(bytes: ByteArray, signature: ByteArray = sign(bytes)): ByteArray {
        File(root, "v1").mkdirs()
        File(root, "v1/catalog.json").writeBytes(bytes)
        // Passing a signature made by another key still serves the catalogue, but it then fails
        // verification.
        File(root, "v1/catalog.sig").writeText(Base64.getEncoder().encodeToString(signature) + "\n")
        return bytes
    }
}
