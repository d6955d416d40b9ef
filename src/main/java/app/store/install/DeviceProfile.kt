/*
 * Holds the device's SDK level, supported ABIs and whether Google Play services is installed;
 * create reads them once from the running device for InstallDecider's checks.
 */
package app.store.install

import android.content.Context
import android.os.Build

public data class DeviceProfile(
    val sdkInt: Int,
    val supportedAbis: Set<String>,
    val gmsPresent: Boolean,
) {
    public companion object {
        /** Gathers the real profile. */
        public fun create(context: Context): DeviceProfile {
            // Falls back to just arm64-v8a when SUPPORTED_ABIS is null, empty or throws.
            val abis =
                runCatching { Build.SUPPORTED_ABIS?.toSet() }
                    .getOrNull()
                    ?.takeIf { it.isNotEmpty() } ?: setOf("arm64-v8a")
            // True only if getPackageInfo returns without throwing; an absent package throws
            // NameNotFoundException and gives false.
            val gms =
                runCatching {
                    context.packageManager.getPackageInfo("com.google.android.gms", 0)
                    true
                }.getOrDefault(false)
            return DeviceProfile(Build.VERSION.SDK_INT, abis, gms)
        }
    }
}
