/*
 * Checks a signed update catalogue and returns either Valid with the decoded catalogue or Rejected
 * with a reason. verifyCatalog first checks size and signature on the raw bytes. It then scans the
 * raw JSON for reserved or malformed fields through refuseReserved. Only after that does it decode
 * into StoreCatalog.Catalog and apply version, per-app and listing rules, stopping at the first
 * failure. The shared json instance, patterns and allowed sets below are read by both stages.
 */
package uk.co.cyvovel.apps.catalog

import app.catalog.parse.CatalogResult
import app.catalog.parse.PublicKeyLoader
import app.catalog.parse.Rejected
import app.catalog.parse.StoreVerifier
import app.catalog.parse.Valid
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.URI
import java.util.Base64

internal object UpdateCatalogVerifier {

    /** The default key set, built once on first use. */
    val defaultKeyLoader: PublicKeyLoader get() = defaultVerifier

    @JvmStatic
    fun verifyCatalog(bytes: ByteArray, sigB64: String, acceptedVersion: Int, verifier: PublicKeyLoader): CatalogResult {
        // An empty key list rejects every catalogue before the bytes are examined.
        if (verifier.keys.isEmpty()) return Rejected("Acme Store updates are not configured on this build")
        if (bytes.isEmpty()) return Rejected("Update catalogue was empty")
        if (bytes.size > UPDATE_CATALOG_MAX_BYTES) return Rejected("Update catalogue was too large")

        // decodeSignature returns null unless it ends with exactly 64 bytes.
        val sig = decodeSignature(sigB64) ?: return Rejected("Update catalogue signature was malformed")
        // The catalogue is accepted as soon as any trusted key verifies it.
        val verified = verifier.keys.any { key ->
            try {
                // A verify call that returns without throwing counts as a match; any exception
                // counts as a miss for that key only.
                key.verify(sig, bytes)
                true
            } catch (e: Exception) {
                false
            }
        }
        if (!verified) return Rejected("Update catalogue signature did not verify")

        val text = String(bytes, Charsets.UTF_8)

        // Phase-1 refusal fence: reserved fields and a non-boolean installAllowed are refused before decoding.
        val root = try {
            // A root that is not a JSON object, or text that is not valid JSON, throws here and is
            // rejected.
            json.parseToJsonElement(text).jsonObject
        } catch (e: Exception) { return Rejected("Update catalogue could not be read") }
        val refused = refuseReserved(root)
        refused?.let { return Rejected(it) }

        val catalog = try {
            // Fields unknown to the serializer are ignored, which is why reserved names are
            // checked on the raw tree first.
            json.decodeFromString(StoreCatalog.Catalog.serializer(), text)
        } catch (e: Exception) { return Rejected("Update catalogue could not be read") }

        if (catalog.schema != 1) return Rejected("Update catalogue uses an unsupported format (v${catalog.schema})")
        if (catalog.catalogVersion <= 0) return Rejected("Update catalogue version was invalid")
        // An equal version passes, so re-fetching the accepted catalogue works. With
        // acceptedVersion 5, v5 passes and v4 is refused.
        if (catalog.catalogVersion < acceptedVersion) {
            return Rejected("Update catalogue is older than one already accepted (v${catalog.catalogVersion} < v$acceptedVersion) — refused")
        }

        // seen.add returns false for a package already listed, so any duplicate entry rejects the
        // whole catalogue.
        val seen = LinkedHashSet<String>()
        for (app in catalog.apps) {
            val pkg = app.packageName
            if (!StoreVerifier.isValidPackageName(pkg) || !StoreVerifier.isAllowed(pkg)) {
                return Rejected("Update catalogue named an unexpected app ($pkg) — refused")
            }
            if (!seen.add(pkg)) return Rejected("Update catalogue listed $pkg twice — refused")

            // Reserved fields refused as a whole in phase 1 (belt-and-braces beside the refusal fence).
            if (app.price != null) return Rejected("$pkg.price is reserved and refused in phase 1")
            if (app.licence != null) return Rejected("$pkg.licence is reserved and refused in phase 1")
            if (app.publisher != null) return Rejected("$pkg.publisher is reserved and refused in phase 1")

            if (app.versionCode <= 0) return Rejected("$pkg: invalid version in catalogue")
            val apkUrl = app.apkUrl
            if (!apkUrl.startsWith("https://")) return Rejected("$pkg: download link was not HTTPS — refused")
            if (!hashPattern.matches(app.sha256)) return Rejected("$pkg: invalid file hash in catalogue")
            if (!hashPattern.matches(app.signerSha256)) return Rejected("$pkg: invalid signing certificate in catalogue")
            // The upper bound is 250 MiB, which is 262,144,000 bytes.
            if (app.sizeBytes <= 0 || app.sizeBytes > 250L * 1024 * 1024) return Rejected("$pkg: implausible download size in catalogue")

            // For package a.b, version 12 and hash h, the URL path must be exactly
            // /v1/apk/a.b/12/h.apk. Only the path part is compared, and a URL that fails to parse
            // yields null and is refused.
            val expectedPath = "/v1/apk/$pkg/${app.versionCode}/${app.sha256}.apk"
            if (runCatching { URI(apkUrl).path }.getOrNull() != expectedPath) return Rejected("$pkg: download link does not match its entry — refused")

            app.listing?.let { l ->
                if (l.title.isEmpty() || l.title.length > 60) return Rejected("$pkg: listing.title must be 1..60 chars")
                if (l.summary.length > 200) return Rejected("$pkg: listing.summary must be <= 200 chars")
                if (l.category !in CATEGORIES) return Rejected("$pkg: listing.category must be one of ${CATEGORIES.joinToString(",")}")
                l.icon?.let { if (!iconPattern.matches(it)) return Rejected("$pkg: listing.icon must be <sha256>.webp|png") }
                if (l.screenshots.size > 3 || l.screenshots.any { !iconPattern.matches(it) }) {
                    return Rejected("$pkg: listing.screenshots must be at most 3 <sha256>.webp|png entries")
                }
                if (l.minSdk < 26) return Rejected("$pkg: listing.minSdk must be >= 26")
                if (l.abis.isEmpty() || l.abis.any { it !in ABIS }) return Rejected("$pkg: listing.abis invalid")
                if (!l.privacyUrl.startsWith("https://")) return Rejected("$pkg: listing.privacyUrl must be https://")
            }
        }
        return Valid(catalog)
    }
}

// A 64-byte value is taken as the raw signature; anything else must be base64 or base64url text.
private fun decodeSignature(sigB64: String): ByteArray? {
    // Length is measured in UTF-8 bytes, so a 64-byte string is kept as the signature bytes
    // unchanged.
    var sig = sigB64.toByteArray(Charsets.UTF_8)
    if (sig.size != 64) {
        val trimmed = sig.decodeToString().trim()
        sig = try {
            // Standard base64 is tried first, with base64url as the fallback. Surrounding
            // whitespace was trimmed beforehand, but inner whitespace makes both decoders fail.
            Base64.getDecoder().decode(trimmed)
        } catch (e: Exception) {
            try {
                Base64.getUrlDecoder().decode(trimmed)
            } catch (ignored: Exception) {
                return null
            }
        }
    }
    // Decoded input must also be 64 bytes, so 88 base64 characters with padding is the expected
    // length.
    return if (sig.size == 64) sig else null
}

// Returns the refusal message for the raw catalogue JSON, or null when it passes.
private fun refuseReserved(root: JsonObject): String? {
    // A missing apps field passes here and is left to the typed decode to accept or reject.
    val apps = root["apps"] ?: return null
    val array = runCatching { apps.jsonArray }.getOrNull() ?: return "apps field is not a valid JSON array"
    for ((index, element) in array.withIndex()) {
        val app = runCatching { element.jsonObject }.getOrNull() ?: return "apps[$index] is not an object"
        for (field in RESERVED_FIELDS) {
            if (app.containsKey(field)) return "apps[$index].$field is reserved and refused in phase 1"
        }
        // installAllowed is optional, but when present it must be a JSON boolean.
        val installAllowed = app["installAllowed"] ?: continue
        val invalid = runCatching {
            // A quoted "true" fails through isString, and null fails because booleanOrNull is
            // null. Arrays and objects throw from jsonPrimitive and fall to the default true.
            installAllowed.jsonPrimitive.isString || installAllowed.jsonPrimitive.booleanOrNull == null
        }.getOrDefault(true)
        if (invalid) return "apps[$index].installAllowed must be boolean"
    }
    return null
}

/**
 * 256 KiB, that is 262,144 bytes; the check in verifyCatalog is applied before any decoding.
 */
internal const val UPDATE_CATALOG_MAX_BYTES = 256 * 1024

internal val CATEGORIES = setOf("media", "security", "privacy", "tools", "productivity", "comms")

internal val ABIS = setOf("any", "arm64-v8a", "armeabi-v7a", "x86_64")

// Fields reserved/refused for the whole phase-1 store.
internal val RESERVED_FIELDS = setOf("price", "licence", "publisher")

/**
 * ignoreUnknownKeys lets catalogues carry extra fields without failing the typed decode.
 */
internal val json = Json { ignoreUnknownKeys = true }

/**
 * Only lowercase hex is matched, so an uppercase digest is refused.
 */
internal val hashPattern = Regex("^[0-9a-f]{64}$")
internal val iconPattern = Regex("^[0-9a-f]{64}\\.(webp|png)$")

// Identifiers of the trusted catalogue signing keys.
internal val TRUSTED_KEY_IDS = setOf(
    "eXG2SRdIgwHPnWhPvVSDD5CIO91wotluo-nxjCHzQGs",
    "vgaDu4InRRb9dZjGX1Jm_I-11h8oZs0Djf16EL5Y38M",
)

/**
 * Built on first use and shared after that; any failure in createDefault surfaces on that first
 * access.
 */
internal val defaultVerifier by lazy { PublicKeyLoader.createDefault() }
