/*
 * Turns a catalog entry, an optional installed copy and a device profile into one InstallDecision.
 * Accepted signer keys come from StoreVerifier's per-package tables: the pinned key and, only on
 * API 28+, the rotated keys. Checks on the installed copy run first and may return early. Then
 * come the missing-entry result, the fresh-install pin check and device compatibility, and finally
 * version and signer comparison.
 */
package app.store.install

import android.os.Build
import app.catalog.parse.InstalledApp
import app.catalog.parse.StoreVerifier
import app.store.install.InstallDecision.*
import uk.co.cyvovel.apps.catalog.StoreCatalog
import java.util.concurrent.TimeUnit

public object InstallDecider {
    public val SHORT_TTL_MILLIS: Long = TimeUnit.MINUTES.toMillis(15)

    public val LONG_TTL_MILLIS: Long = TimeUnit.HOURS.toMillis(24)

    public val CONFIRMATION_TTL_MILLIS: Long = TimeUnit.HOURS.toMillis(6)

    public val RETRY_TTL_MILLIS: Long = TimeUnit.HOURS.toMillis(6)

    public fun decide(
        entry: StoreCatalog.Entry?,
        installed: InstalledApp?,
        device: DeviceProfile,
        unknownEntry: Boolean,
    ): InstallDecision {
        // The entry's package name wins; it is null only when both arguments are null, which
        // leaves pinnedKey null and both key sets empty.
        val packageName = entry?.packageName ?: installed?.packageName
        val pinnedKey = packageName?.let { StoreVerifier.signerSha256ByPackage[it] }
        val rotatedKeys = packageName?.let { StoreVerifier.signerSetsByPackage[it] }.orEmpty()
        // P is API 28; below it rotated keys are never accepted.
        val rotatedAllowed = device.sdkInt >= Build.VERSION_CODES.P
        val acceptedKeys =
            buildSet {
                if (packageName != null && pinnedKey != null) {
                    add(pinnedKey)
                    if (rotatedAllowed) addAll(rotatedKeys)
                }
            }

        if (installed != null) {
            // Play Store installs return Allowed before any signer, compatibility or version
            // check.
            if (installed.installerPackageName == "com.android.vending") return Allowed
            val installedKeys = installed.signerSha256
            // Example: on API 27 with pinned key K and installed keys {R}, where R is rotated,
            // entry version 5 over installed 5 gives AlreadyUpToDate and entry 6 gives Blocked.
            if (!rotatedAllowed && installedKeys.isNotEmpty() && pinnedKey != null && pinnedKey !in installedKeys) {
                // Only installs signed with a rotated key are blocked or treated as up to date here.
                val usesRotatedKey = installedKeys.any { it in rotatedKeys }
                if (usesRotatedKey) {
                    // Before API 28 an install signed with a rotated key can't take the pinned-key update.
                    if (entry != null && entry.versionCode <= installed.versionCode) {
                        return AlreadyUpToDate
                    }
                    return Blocked(
                        "Key rotation update requires Android 9 (API 28+); uninstall legacy copy first",
                    )
                }
            }
            // Installed copy is signed by none of the accepted keys.
            if (installedKeys.isNotEmpty() && acceptedKeys.none { it in installedKeys }) return Allowed
        }

        // The flag only chooses which missing-entry result is returned.
        if (entry == null) return if (unknownEntry) UnknownEntry else NoEntry
        val entrySigner = entry.signerSha256
        // Only fresh installs must pass the pin here; updates are signer-checked in the final
        // when.
        if (installed == null && (!entry.installAllowed || pinnedKey == null || entrySigner != pinnedKey)) {
            return Blocked("Not offered: signer pin mismatch")
        }

        // Checks run in the order minSdk, ABI, Play services, and the first failure supplies the
        // message; a null listing skips them all, and an empty ABI list or one containing "any"
        // matches every device.
        val incompat =
            entry.listing?.let { l ->
                when {
                    l.minSdk > device.sdkInt ->
                        "Requires Android SDK ${l.minSdk} (this device is SDK ${device.sdkInt})"
                    l.abis.isNotEmpty() && !l.abis.contains("any") &&
                        l.abis.intersect(device.supportedAbis)
                            .isEmpty() ->
                        "Requires ABI ${l.abis.joinToString("/")} (this device supports ${device.supportedAbis.joinToString("/")})"
                    l.requiresGms && !device.gmsPresent -> "Requires Google Play services"
                    else -> null
                }
            }
        if (incompat != null) return NotCompatible(incompat)

        if (installed == null) return InstallAvailable(entry)
        return when {
            // An equal versionCode counts as up to date, and this runs before the signer check, so
            // entry 10 over installed 10 never reaches the signer comparison.
            entry.versionCode <= installed.versionCode -> AlreadyUpToDate
            pinnedKey != null && entrySigner == pinnedKey -> UpdateAvailable(entry)
            else -> Blocked("Update is signed by a different key — refused")
        }
    }
}
