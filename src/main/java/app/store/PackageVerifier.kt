package app.store

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.security.MessageDigest
import kotlin.text.Regex

/**
 * Identity checks for catalogue packages: which packages may be listed, their expected signing
 * keys, and what is installed or contained in a downloaded APK.
 */
object PackageVerifier {

  /** Package names the store may list and manage. */
  val CATALOG_PACKAGES: List<String> = listOf(
    "uk.co.cyvovel.messenger",
    "uk.co.cyvovel.beacon",
    "uk.co.cyvovel.auto",
    "uk.co.cyvovel.tube",
    "uk.co.cyvovel.homelivetv",
    "uk.co.cyvovel.selo",
    "co.pharoah.languageclub",
    "uk.co.cyvovel.auroracompanion",
    "uk.co.cyvovel.anaisai",
    "com.pharoah.shield",
    "co.pharoah.scarab",
    "co.pharoah.privacyaudit",
    "co.pharoah.saferoom",
    "co.pharoah.linkbond",
    "uk.co.cyvovel.apps",
  )

  /**
   * Expected signing-cert SHA-256 hash (lowercase hex) per catalogue package. Packages that
   * share a developer key share a hash.
   */
  val SIGNING_HASHES: Map<String, String> = mapOf(
    "uk.co.cyvovel.apps" to "0b5b0eb6d650ff0cca435983c91151e1c165f82c01095c898407ff00720b502b",
    "uk.co.cyvovel.auto" to "0b5b0eb6d650ff0cca435983c91151e1c165f82c01095c898407ff00720b502b",
    "uk.co.cyvovel.tube" to "0b5b0eb6d650ff0cca435983c91151e1c165f82c01095c898407ff00720b502b",
    "uk.co.cyvovel.homelivetv" to "0b5b0eb6d650ff0cca435983c91151e1c165f82c01095c898407ff00720b502b",
    "uk.co.cyvovel.beacon" to "d63732ec8c56b33b6ae9202fa7dc0dee5629c93ac7d25b9a63334c6a475c11a7",
    "uk.co.cyvovel.messenger" to "d63732ec8c56b33b6ae9202fa7dc0dee5629c93ac7d25b9a63334c6a475c11a7",
    "uk.co.cyvovel.selo" to "0b5b0eb6d650ff0cca435983c91151e1c165f82c01095c898407ff00720b502b",
    "co.pharoah.languageclub" to "0b5b0eb6d650ff0cca435983c91151e1c165f82c01095c898407ff00720b502b",
    "uk.co.cyvovel.auroracompanion" to "0b5b0eb6d650ff0cca435983c91151e1c165f82c01095c898407ff00720b502b",
    "uk.co.cyvovel.anaisai" to "0b5b0eb6d650ff0cca435983c91151e1c165f82c01095c898407ff00720b502b",
    "com.pharoah.shield" to "fd709ef47b57fe8521bdbd07347d7a6d453ef47f97965f8c3fbedeca70ababac",
    "co.pharoah.scarab" to "fd709ef47b57fe8521bdbd07347d7a6d453ef47f97965f8c3fbedeca70ababac",
    "co.pharoah.privacyaudit" to "fd709ef47b57fe8521bdbd07347d7a6d453ef47f97965f8c3fbedeca70ababac",
    "co.pharoah.saferoom" to "fd709ef47b57fe8521bdbd07347d7a6d453ef47f97965f8c3fbedeca70ababac",
    "co.pharoah.linkbond" to "fd709ef47b57fe8521bdbd07347d7a6d453ef47f97965f8c3fbedeca70ababac",
  )

  /**
   * Additional signing-cert hashes accepted for a package beyond its primary [SIGNING_HASHES]
   * entry.
   */
  val ALT_SIGNING_HASHES: Map<String, Set<String>> = mapOf(
    "uk.co.cyvovel.auto" to
      setOf("6beee553656832a06b1fd1b3816cc6afc55587b75567ffab5eb3a7d132de158a"),
    "uk.co.cyvovel.tube" to
      setOf("6beee553656832a06b1fd1b3816cc6afc55587b75567ffab5eb3a7d132de158a"),
  )

  /** Display names shown to the user. Unknown → package id. */
  val DISPLAY_NAMES: Map<String, String> = mapOf(
    "uk.co.cyvovel.apps" to "Nimbus Apps",
    "uk.co.cyvovel.auto" to "Nimbus Auto",
    "uk.co.cyvovel.tube" to "Nimbus Tube",
    "uk.co.cyvovel.homelivetv" to "Nimbus HomeLive TV",
    "uk.co.cyvovel.beacon" to "Anaora",
    "uk.co.cyvovel.messenger" to "Nimbus Cyber Messenger",
    "uk.co.cyvovel.selo" to "SÉLO Music Studio OS",
    "uk.co.cyvovel.auroracompanion" to "Aurora Companion",
    "uk.co.cyvovel.anaisai" to "ANAÏS AI",
    "com.pharoah.shield" to "Nimbus Shield",
    "co.pharoah.scarab" to "Nimbus SCARAB",
    "co.pharoah.privacyaudit" to "Nimbus Privacy Audit",
    "co.pharoah.saferoom" to "Nimbus Safe Room",
    "co.pharoah.linkbond" to "Nimbus LinkBond",
  )

  /** Apps that are not installable here; they are shown with a link to their Play listing. */
  val LISTED_APPS: List<StoreEntry> =
    listOf(
      StoreEntry(
        id = "uk.co.cyvovel.vehiclescanner",
        name = "Nimbus Vehicle Scanner",
        description = "BLE tracker, Wi-Fi hotspot and OBD-II inspection for vehicles. Available on Google Play.",
        category = "security",
        downloadUrl = "https://play.google.com/store/apps/details?id=uk.co.cyvovel.vehiclescanner",
      ),
      StoreEntry(
        id = "co.pharoah.numerovia",
        name = "Numerovia",
        description = "Structured mathematics learning and practice. Available on Google Play.",
        category = "productivity",
        downloadUrl = "https://play.google.com/store/apps/details?id=co.pharoah.numerovia",
      ),
      StoreEntry(
        id = "com.costaalert.app",
        name = "CostaAlert",
        description = "Regional safety and travel alerts. Available on Google Play.",
        category = "tools",
        downloadUrl = "https://play.google.com/store/apps/details?id=com.costaalert.app",
      ),
      StoreEntry(
        id = "co.pharoah.mail",
        name = "Nimbus Mail",
        description = "Nimbus Mail web wrapper (Decision F: Play link until rebuilt under a Nimbus key).",
        category = "comms",
        downloadUrl = "https://play.google.com/store/apps/details?id=co.pharoah.mail",
      ),
    )

  /** A valid Java package name: lowercase, ≥2 segments, dot-separated. */
  val PACKAGE_NAME_REGEX = Regex("^[a-z][a-z0-9_]{0,127}(\\.[a-z0-9_]+)+$")
  /**
   * The length check runs before the regex so null, short and over-long names fail fast. "a.b" (3
   * chars) passes, "abc" fails for lacking a dot, and any uppercase letter fails.
   */
  fun isValidPackageName(pkg: String?): Boolean = pkg != null && pkg.length in 3..128 && pkg.matches(PACKAGE_NAME_REGEX)

  /**
   * The package must pass the name check as well as appear in the catalogue list, so malformed
   * input is rejected before the list lookup.
   */
  fun isCatalogPackage(pkg: String?): Boolean = isValidPackageName(pkg) && pkg in CATALOG_PACKAGES

  /**
   * Names without an entry fall back to the raw package id, so this never returns an empty string
   * for a non-empty id.
   */
  fun displayName(pkg: String): String = DISPLAY_NAMES[pkg] ?: pkg

  /** Read just the package name + versionCode from an APK archive via PackageManager. null if
   *  unreadable, the package name is empty or the versionCode is out of range. */
  @Suppress("DEPRECATION")
  fun readArchiveInfo(
    context: Context,
    apk: File,
  ): ApkInfo? {
    // Flags are 0, so only the name and version are read from the archive, not its signatures.
    val pi = context.packageManager.getPackageArchiveInfo(apk.absolutePath, 0) ?: return null
    val pkg = pi.packageName!!.takeIf { it.isNotEmpty() } ?: return null
    val vc = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else pi.versionCode.toLong()
    // longVersionCode carries versionCodeMajor in its high 32 bits. Any non-zero major, or a code
    // of 0 or below, gives a value outside 1..Int.MAX_VALUE and returns null.
    return if (vc !in 1L..Int.MAX_VALUE.toLong()) null else ApkInfo(pkg, vc.toInt())
  }

  /** Signing-certificate SHA-256 hashes (lowercase hex) for an installed or archive package.
   *  Prefers APK_CONTENTS_SIGNERS (current), then SIGNING_CERTIFICATE_HISTORY last cert, then
   *  legacy `signatures`, then [fallbackSignatures]. */
  @Suppress("DEPRECATION")
  fun getSignatureHashes(
    pi: PackageInfo,
    fallbackSignatures: () -> Array<android.content.pm.Signature>?,
  ): Set<String> {
    // Each source is tried only when every earlier one is null or empty. fallbackSignatures is a
    // lambda, so it is called only as the last resort.
    val signers: Array<android.content.pm.Signature>? =
      when {
        Build.VERSION.SDK_INT >= 28 -> {
          val si = pi.signingInfo
          when {
            // signingInfo can be null even on API 28+, for example when signing certificates were
            // not requested, so legacy signatures are used instead.
            si == null -> pi.signatures?.takeIf { it.isNotEmpty() } ?: fallbackSignatures()?.takeIf { it.isNotEmpty() }
            else -> {
              // The history is ordered oldest first, so its last entry is the current certificate
              // after key rotation. Older rotated keys are not included.
              si.apkContentsSigners?.takeIf { it.isNotEmpty() }
                ?: si.signingCertificateHistory?.takeIf { it.isNotEmpty() }?.let { arrayOf(it.last()) }
                ?: pi.signatures?.takeIf { it.isNotEmpty() }
                ?: fallbackSignatures()?.takeIf { it.isNotEmpty() }
            }
          }
        }
        else -> pi.signatures?.takeIf { it.isNotEmpty() } ?: fallbackSignatures()?.takeIf { it.isNotEmpty() }
      }
    // The Set removes duplicate signers. If no source gives certificates, the result is an empty
    // set, not null.
    return signers?.map { sha256Hex(it.toByteArray()) }?.toSet().orEmpty()
  }

  /** Read an installed package's identity + signing info, or null if it isn't a catalogue
   *  package, isn't installed, or its versionCode is out of range. */
  fun loadInstalledInfo(
    context: Context,
    pkg: String,
  ): InstalledPackageInfo? {
    // Non-catalogue names are rejected before PackageManager is queried at all.
    if (!isCatalogPackage(pkg)) return null
    val pm = context.packageManager
    @Suppress("DEPRECATION")
    val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
    val pi =
      try {
        pm.getPackageInfo(pkg, flags)
      } catch (_: Exception) {
        return null
      }
    val vc = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") (pi.versionCode.toLong())
    // The same range rule as readArchiveInfo applies, so vc.toInt() below cannot overflow.
    if (vc !in 1L..Int.MAX_VALUE.toLong()) return null
    // The fallback runs a second query with GET_SIGNATURES, and only when signingInfo and
    // signatures are both empty. Any failure there becomes null.
    val sig = getSignatureHashes(pi, fallbackSignatures = {
      @Suppress("DEPRECATION")
      runCatching { pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures }.getOrNull()
    })
    // Installer package, best-effort.
    val installer =
      runCatching {
        // getInstallSourceInfo exists from API 30. Any exception, or an unknown installer, leaves
        // installer null.
        if (Build.VERSION.SDK_INT >= 30) pm.getInstallSourceInfo(pkg).installingPackageName else @Suppress("DEPRECATION") pm.getInstallerPackageName(pkg)
      }.getOrNull()
    // A missing versionName becomes an empty string.
    return InstalledPackageInfo(pkg, vc.toInt(), pi.versionName ?: "", sig, installer)
  }

  /** Lowercase hex SHA-256 of [bytes]. */
  fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
