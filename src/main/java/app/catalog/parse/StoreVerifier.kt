/*
 * Checks store packages against a fixed allow-list and reads their identity from the platform
 * package manager. readApkIdentity parses a downloaded archive into an ApkIdentity.
 * loadInstalledApp builds an InstalledApp for an installed package, but only after the package
 * passes isAllowed. Both return null for a version code outside 1..Int.MAX_VALUE. Signer digests
 * come from signerDigests, which tries several certificate sources in turn and hashes each
 * certificate with sha256Hex, and the object holds no mutable state.
 */
package app.catalog.parse

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build

import java.io.File
import java.security.MessageDigest

/**
 * Package allow-list, signer pins and package inspection for the store.
 */
object StoreVerifier {

    /** Package names accepted by [isAllowed]. */
    val allowedPackages = listOf(
        "uk.co.cyvovel.auto",
        "uk.co.cyvovel.tube",
        "uk.co.cyvovel.selo",
        "com.pharoah.shield",
        "co.pharoah.scarab",
        "co.pharoah.privacyaudit",
        "co.pharoah.saferoom",
        "co.pharoah.linkbond",
        "uk.co.cyvovel.apps",
    )

    /**
     * Pinned signer SHA-256 per package.
     */
    val signerSha256ByPackage = mapOf(
        "uk.co.cyvovel.apps" to "0b5b0eb6d650ff0cca435983c91151e1c165f82c01095c898407ff00720b502b",
        "uk.co.cyvovel.auto" to "0b5b0eb6d650ff0cca435983c91151e1c165f82c01095c898407ff00720b502b",
        "uk.co.cyvovel.tube" to "0b5b0eb6d650ff0cca435983c91151e1c165f82c01095c898407ff00720b502b",
        "uk.co.cyvovel.selo" to "0b5b0eb6d650ff0cca435983c91151e1c165f82c01095c898407ff00720b502b",
        "com.pharoah.shield" to "fd709ef47b57fe8521bdbd07347d7a6d453ef47f97965f8c3fbedeca70ababac",
        "co.pharoah.scarab" to "fd709ef47b57fe8521bdbd07347d7a6d453ef47f97965f8c3fbedeca70ababac",
        "co.pharoah.privacyaudit" to "fd709ef47b57fe8521bdbd07347d7a6d453ef47f97965f8c3fbedeca70ababac",
        "co.pharoah.saferoom" to "fd709ef47b57fe8521bdbd07347d7a6d453ef47f97965f8c3fbedeca70ababac",
        "co.pharoah.linkbond" to "fd709ef47b57fe8521bdbd07347d7a6d453ef47f97965f8c3fbedeca70ababac",
    )

    /** Allowed signer-digest sets per package. */
    val signerSetsByPackage = mapOf(
        "uk.co.cyvovel.auto" to setOf(
            "6beee553656832a06b1fd1b3816cc6afc55587b75567ffab5eb3a7d132de158a",
        ),
        "uk.co.cyvovel.tube" to setOf(
            "6beee553656832a06b1fd1b3816cc6afc55587b75567ffab5eb3a7d132de158a",
        ),
    )

    /**
     * Read by displayNameFor; a package missing here is shown under its own package name.
     */
    val displayNames = mapOf(
        "uk.co.cyvovel.apps"             to "Acme Apps",
        "uk.co.cyvovel.auto"             to "Acme Auto",
        "uk.co.cyvovel.tube"             to "Acme Tube",
        "uk.co.cyvovel.selo"             to "SELO Studio",
        "com.pharoah.shield"        to "Acme Shield",
        "co.pharoah.scarab"         to "Acme SCARAB",
        "co.pharoah.privacyaudit"   to "Acme Privacy Audit",
        "co.pharoah.saferoom"       to "Acme Safe Room",
        "co.pharoah.linkbond"       to "Acme LinkBond",
    )

    /** Apps shown only as Google Play links. */
    val featuredCards = listOf(
        PlayOnlyCard(
            pkg = "uk.co.cyvovel.vehiclescanner",
            title = "Acme Vehicle Scanner",
            summary = "BLE tracker, Wi-Fi hotspot and OBD-II inspection for vehicles. Available on Google Play.",
            category = "security",
            playUrl = "https://play.google.com/store/apps/details?id=uk.co.cyvovel.vehiclescanner",
        ),
        PlayOnlyCard(
            pkg = "co.pharoah.numerovia",
            title = "Numerovia",
            summary = "Structured mathematics learning and practice. Available on Google Play.",
            category = "productivity",
            playUrl = "https://play.google.com/store/apps/details?id=co.pharoah.numerovia",
        ),
        PlayOnlyCard(
            pkg = "com.costaalert.app",
            title = "CostaAlert",
            summary = "Regional safety and travel alerts. Available on Google Play.",
            category = "tools",
            playUrl = "https://play.google.com/store/apps/details?id=com.costaalert.app",
        ),
        PlayOnlyCard(
            pkg = "co.pharoah.messenger",
            title = "Acme Messenger",
            summary = "Encrypted messaging with Google Play push delivery. Available on Google Play.",
            category = "comms",
            playUrl = "https://play.google.com/store/apps/details?id=co.pharoah.messenger",
        ),
        PlayOnlyCard(
            pkg = "co.pharoah.mail",
            title = "Acme Mail",
            summary = "Acme Mail web wrapper (Decision F: Play link until rebuilt under an Acme key).",
            category = "comms",
            playUrl = "https://play.google.com/store/apps/details?id=co.pharoah.mail",
        ),
    )

    /**
     * Needs at least one dot, and only the first segment must start with a letter, so "a.1b"
     * matches while "app" and "Com.x" do not. The {0,127} limit applies only to the first segment,
     * so isValidPackageName checks the total length separately.
     */
    val packageNamePattern =
        Regex("^[a-z][a-z0-9_]{0,127}(\\.[a-z0-9_]+)+$")

    /** Parse a package name and versionCode out of a downloaded APK, or null if it isn't a sane APK. */
    fun readApkIdentity(context: Context, apk: File): ApkIdentity? {
        // Flags 0 asks for no extra data; the platform returns null for an archive it cannot
        // parse, and that null is returned here.
        val info = context.packageManager.getPackageArchiveInfo(apk.absolutePath, 0) ?: return null
        val pkg = info.packageName.takeIf { it.isNotEmpty() } ?: return null
        // On API 28+ longVersionCode also carries versionCodeMajor in its top 32 bits. Major 1
        // with code 5 gives 4294967301, which is above Int.MAX_VALUE, so that APK is rejected, as
        // is any code of zero or below.
        val versionCode = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
                           else @Suppress("DEPRECATION") info.versionCode.toLong())
            .takeIf { it in 1..Int.MAX_VALUE }?.toInt() ?: return null
        return ApkIdentity(pkg, versionCode)
    }

    /**
     * SHA-256 digests of the signing certificates, preferring [android.content.pm.SigningInfo] on API 28+
     * (current signers, else the newest lineage entry), then [PackageInfo.signatures], then [fallbackSignatures].
     */
    fun signerDigests(
        info: PackageInfo,
        fallbackSignatures: () -> Array<Signature>?,
    ): Set<String> {
        // Each source counts only when it is non-empty, so an empty array falls through to the
        // next source. fallbackSignatures is called only when every earlier source yields nothing.
        val certs: Array<Signature>? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // apkContentsSigners can hold several certificates when an APK has multiple
                // signers, and all of them are hashed.
                info.signingInfo?.apkContentsSigners?.takeIf { it.isNotEmpty() }
                    ?: info.signingInfo?.signingCertificateHistory?.takeIf { it.isNotEmpty() }
                        ?.let { arrayOf(it.last()) }
                    ?: info.signatures?.takeIf { it.isNotEmpty() }
                    ?: fallbackSignatures()?.takeIf { it.isNotEmpty() }
            } else {
                @Suppress("DEPRECATION") info.signatures?.takeIf { it.isNotEmpty() }
                    ?: fallbackSignatures()?.takeIf { it.isNotEmpty() }
            }
        // Identical certificates collapse into one digest. When no source is usable, the result is
        // an empty set rather than null.
        return certs?.map { sha256Hex(it.toByteArray()) }?.toSet().orEmpty()
    }

    /** Inspects an allowed installed package; null if it isn't allowed, isn't installed or has no usable version code. */
    fun loadInstalledApp(context: Context, pkg: String): InstalledApp? {
        // Checked before any package manager call, so a disallowed or malformed name never reaches
        // the platform.
        if (!isAllowed(pkg)) return null
        val pm = context.packageManager
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        // getPackageInfo throws for a package that is not installed, and any exception here gives
        // null.
        val info = try { pm.getPackageInfo(pkg, flags) } catch (e: Exception) { return null }
        // Same 1..Int.MAX_VALUE rule as readApkIdentity, so a package with a larger combined code
        // is treated as absent.
        val vc = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
                  else @Suppress("DEPRECATION") info.versionCode.toLong())
            .takeIf { it in 1..Int.MAX_VALUE }?.toInt() ?: return null
        // Falls back to the legacy signatures of the installed package.
        val signers = signerDigests(info) {
            // Runs only when the first query gave no usable certificates; a failure here becomes
            // null, so signerDigests returns an empty set.
            runCatching {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures
            }.getOrNull()
        }
        // Any failure leaves the installer null instead of failing the whole load.
        val installer = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                pm.getInstallSourceInfo(pkg).installingPackageName
            } else {
                @Suppress("DEPRECATION") pm.getInstallerPackageName(pkg)
            }
        }.getOrNull()
        // A missing versionName becomes an empty string.
        return InstalledApp(pkg, vc, info.versionName ?: "", signers, installer)
    }

    /**
     * The validity check runs first, so null returns false before the list lookup.
     */
    fun isAllowed(pkg: String?): Boolean =
        isValidPackageName(pkg) && pkg in allowedPackages

    /** True for a syntactically valid package name of 3 to 128 characters. */
    fun isValidPackageName(pkg: String?): Boolean =
        pkg != null && pkg.length in 3..128 && packageNamePattern.matches(pkg)

    fun displayNameFor(pkg: String): String = displayNames[pkg] ?: pkg

    /**
     * Formats each byte, negative ones included, as two lowercase hex digits, so a 32-byte digest
     * becomes 64 characters in the same form as the pinned values.
     */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
