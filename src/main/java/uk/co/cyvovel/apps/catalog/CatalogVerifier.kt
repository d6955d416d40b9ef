package uk.co.cyvovel.apps.catalog

import android.util.Log
import common.StoreVerifyResult
import java.net.URI
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import app.store.PackageVerifier
import app.store.PublicKeyList
import app.store.Rejected
import app.store.Valid

// A signed catalogue is accepted whole or rejected whole. The inner `licence`/`publisher`
// fields are reserved and refused in phase 1.
private val CATEGORIES = setOf("media", "security", "privacy", "tools", "productivity", "comms")
private val ABIS = setOf("any", "arm64-v8a", "armeabi-v7a", "x86_64")
private val RESERVED_KEYS = setOf("licence", "publisher")

// Shared parser for catalogue payloads.
private val CATALOG_JSON = Json { ignoreUnknownKeys = true; isLenient = false }

// Entry and listing validation patterns.
private val SHA256_HEX = Regex("^[0-9a-f]{64}$")
private val ICON_FILE = Regex("^[0-9a-f]{64}\\.(webp|png)$")

val PINNED_KEYS = setOf(
    "eXG2SRdIgwHPnWhPvVSDD5CIO91wotluo-nxjCHzQGs",
    "vgaDu4InRRb9dZjGX1Jm_I-11h8oZs0Djf16EL5Y38M",
)

/**
 * Decoded on first use with the base64url alphabet.
 */
val PINNED_KEY_DIGESTS: List<ByteArray> by lazy { PINNED_KEYS.map { Base64.getUrlDecoder().decode(it) } }

/**
 * Verifies a signed store catalogue against the keys in [verifier], then validates its entries.
 * An empty key list refuses (fail-closed). Returns [Valid] with the accepted entries, or
 * [Rejected] with the reason.
 */
fun verifyCatalog(bytes: ByteArray, sigB64: String, acceptedVersion: Int, verifier: PublicKeyList): StoreVerifyResult {
    if (verifier.keys.isEmpty())
        return Rejected("Pharoah Apps updates are not configured on this build")
    if (bytes.isEmpty()) return Rejected("Update catalogue was empty")
    // 262144 bytes is 256 KiB.
    if (bytes.size > 262144)
        return Rejected("Update catalogue was too large")
    // The signature is 64 raw bytes; otherwise it is read as base64, then base64url text.
    var sig = sigB64.toByteArray(Charsets.UTF_8)
    // Text whose UTF-8 form is exactly 64 bytes is taken as the raw signature; base64 of 64 bytes
    // is 88 characters (86 unpadded), so encoded text always takes the decode path.
    if (sig.size != 64) {
        val sigText = sig.decodeToString().trim()
        sig = try {
            Base64.getDecoder().decode(sigText)
        } catch (_: Exception) {
            try {
                Base64.getUrlDecoder().decode(sigText)
            } catch (_: Exception) {
                return Rejected("Update catalogue signature was malformed")
            }
        }
    }
    if (sig.size != 64)
        return Rejected("Update catalogue signature was malformed")

    var verified = false
    // Any key may match; a key that throws or fails just moves on to the next, and the order of
    // keys never changes the result.
    for (pub in verifier.keys) try { pub.verify(sig, bytes); verified = true; break } catch (_: Exception) { }
    if (!verified) return Rejected("Update catalogue signature did not verify")

    // Decoded only after the signature check, so the parsers only ever see signed bytes.
    val text = bytes.decodeToString()

    // The `apps` field is checked structurally before the typed decode, so a missing or
    // non-array `apps` cannot pass as an empty set.
    val root = try {
        CATALOG_JSON.decodeFromString(JsonElement.serializer(), text).jsonObject
    } catch (_: Exception) {
        return Rejected("Update catalogue could not be read")
    }
    val apps = root["apps"] ?: return Rejected("apps field is missing")
    val arr = runCatching { apps.jsonArray }.getOrNull()
        ?: return Rejected("apps field is not a valid JSON array")
    // Runs over every entry, including ones later skipped as outside the catalogue set.
    for ((i, entry) in arr.withIndex()) {
        val obj = runCatching { entry.jsonObject }.getOrNull()
            ?: return Rejected("apps[$i] is not an object")
        // Checked on the raw JSON so that an explicit `null` value is also refused, which the
        // non-null checks after the typed decode would let through.
        for (k in RESERVED_KEYS) if (obj.containsKey(k))
            return Rejected("apps[$i].$k is reserved and refused in phase 1")
        // installAllowed must be present as a JSON boolean literal (not a string).
        val ia = obj["installAllowed"]
        val ok = ia != null &&
            !runCatching { val p = ia.jsonPrimitive; p.isString || p.booleanOrNull == null }.getOrDefault(true)
        if (!ok) return Rejected("apps[$i].installAllowed must be boolean")
    }

    val cat: StoreCatalog.Catalog = try { CATALOG_JSON.decodeFromString(StoreCatalog.Catalog.serializer(), text) }
                       catch (_: Exception) {
                           return Rejected("Update catalogue could not be read")
                       }
    if (cat.formatVersion != 1)
        return Rejected("Update catalogue uses an unsupported format (v${cat.formatVersion})")
    if (cat.version <= 0) return Rejected("Update catalogue version was invalid")
    // An equal version is accepted, so the same catalogue can be delivered again; only a lower one
    // is refused.
    if (cat.version < acceptedVersion)                                 // rollback
        return Rejected("Update catalogue is older than one already accepted (v${cat.version} < v$acceptedVersion) — refused")

    val seen = LinkedHashSet<String>(); val out = ArrayList<StoreCatalog.Entry>()
    for (e in cat.apps) {
        val pkg = e.packageName
        if (!PackageVerifier.isValidPackageName(pkg))
            return Rejected("Update catalogue named an unexpected app ($pkg) — refused")
        // Duplicates are counted before the catalogue-package filter, so a skipped package listed
        // twice still rejects the whole catalogue.
        if (!seen.add(pkg))
            return Rejected("Update catalogue listed $pkg twice — refused")
        if (!PackageVerifier.isCatalogPackage(pkg)) {
            // Packages outside the catalogue set are skipped, and logged so the skip is visible.
            try { Log.i("PharoahApps", "store: skipping unrecognised package $pkg in signed catalogue") } catch (_: Throwable) {}
            // Skipped entries get no further checks and are left out of the result.
            continue
        }

        if (e.licence != null) return Rejected("$pkg.licence is reserved and refused in phase 1")
        if (e.publisher != null) return Rejected("$pkg.publisher is reserved and refused in phase 1")
        if (e.versionCode <= 0) return Rejected("$pkg: invalid version in catalogue")

        val url = e.downloadUrl
        if (!url.startsWith("https://")) return Rejected("$pkg: download link was not HTTPS — refused")
        if (!SHA256_HEX.matches(e.sha256)) return Rejected("$pkg: invalid file hash in catalogue")
        if (!SHA256_HEX.matches(e.signingCert)) return Rejected("$pkg: invalid signing certificate in catalogue")
        // The upper limit is 250 MiB, 262,144,000 bytes.
        if (e.sizeBytes <= 0 || e.sizeBytes > 250L * 1024 * 1024) return Rejected("$pkg: implausible download size in catalogue")
        // URL path-match: the download path must equal the v1 or v2 APK path built from the entry.
        val ok = setOf("/v1/apk/$pkg/${e.versionCode}/${e.sha256}.apk",
                       "/v2/apk/$pkg/${e.versionCode}/${e.sha256}.apk")
        // Only the decoded path is compared; a URL that fails to parse gives null and is refused.
        val path = runCatching { URI(url).path }.getOrNull()
        if (path == null || path !in ok)
            return Rejected("$pkg: download link does not match its entry — refused")

        e.listing?.let { l ->
            if (l.title.isEmpty() || l.title.length > 60) return Rejected("$pkg: listing.title must be 1..60 chars")
            if (l.summary.length > 200) return Rejected("$pkg: listing.summary must be <= 200 chars")
            if (l.category !in CATEGORIES) return Rejected("$pkg: listing.category must be one of ${CATEGORIES.joinToString(",")}")
            if (l.icon != null && !ICON_FILE.matches(l.icon)) return Rejected("$pkg: listing.icon must be <sha256>.webp|png")
            if (l.screenshots.size > 3 || l.screenshots.any { !ICON_FILE.matches(it) })
                return Rejected("$pkg: listing.screenshots must be at most 3 <sha256>.webp|png entries")
            // Listings must declare a minSdk of 26 or higher.
            if (l.minSdk < 26) return Rejected("$pkg: listing.minSdk must be >= 26")
            if (l.abis.isEmpty() || l.abis.any { it !in ABIS }) return Rejected("$pkg: listing.abis invalid")
            if (!l.privacyUrl.startsWith("https://")) return Rejected("$pkg: listing.privacyUrl must be https://")
        }
        out.add(e)
    }
    // Rebuilt from the catalogue's own fields, with only the accepted entries.
    return Valid(StoreCatalog.Catalog(cat.formatVersion, cat.version, cat.publishedAt, out, cat.notices))
}
