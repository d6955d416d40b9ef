package app.store

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import app.catalog.parse.ArchiveSignatures
import app.catalog.parse.StoreVerifier
import app.store.install.DeviceProfile
import app.store.install.InstallDecider
import app.store.install.InstallDecision
import app.store.session.SessionStore
import uk.co.cyvovel.apps.catalog.StoreCatalog
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Downloads and verifies a specific store app before it is handed to the installer.
 *
 * Usage: construct with the current [StoreCatalog.Entry], [Context], [DeviceProfile], and
 * whether [force]d, then call [install] from a coroutine scope. Returns an [InstallResult]
 * the UI layer should display or act upon.
 */
class UpdateInstaller(
    private val entry: StoreCatalog.Entry,
    private val context: Context,
    private val profile: DeviceProfile,
    /** When true, skip the retry backoff. */
    private val force: Boolean,
) {
    /**
     * Each return path yields a FailedInstall with a user-facing message except the last, which
     * hands back the verified file; a download cancellation is rethrown, not returned.
     */
    suspend fun install(): InstallResult {
        val now = System.currentTimeMillis()
        val packageName = entry.packageName
        val installed = StoreVerifier.loadInstalledApp(context, packageName)

        // Decide before downloading: refuse anything the gate would not offer.
        when (val decision = InstallDecider.decide(entry, installed, profile, false)) {
            is InstallDecision.InstallAvailable, is InstallDecision.UpdateAvailable -> Unit
            is InstallDecision.Blocked -> return FailedInstall(decision.reason)
            is InstallDecision.NotCompatible -> return FailedInstall(decision.reason)
            InstallDecision.Allowed -> return FailedInstall(
                "${StoreVerifier.displayNameFor(packageName)} is managed by Google Play",
            )
            InstallDecision.AlreadyUpToDate -> return FailedInstall(
                "${StoreVerifier.displayNameFor(packageName)} is already up to date",
            )
            InstallDecision.UnknownEntry, InstallDecision.NoEntry -> return FailedInstall(
                "No release is published for ${StoreVerifier.displayNameFor(packageName)}",
            )
        }

        val prefs = context.getSharedPreferences("pharoah_apps_store", Context.MODE_PRIVATE)
        val targetVc = entry.versionCode
        // Failures count only against the same versionCode, so a newly published version starts
        // with zero failures.
        val sameTarget = prefs.getInt("target_vc.$packageName", -1) == targetVc
        val failures = if (sameTarget) prefs.getInt("failures.$packageName", 0) else 0
        val lastAttemptMs = prefs.getLong("last_attempt_ms.$packageName", 0L)
        if (!force) {
            // Exponential backoff per failure, capped at the long TTL.
            val backoffMs =
                if (failures <= 0) {
                    0L
                } else {
                    // Backoff doubles per failure: failures 1, 2 and 3 wait 1x, 2x and 4x
                    // SHORT_TTL_MILLIS. The shift is clamped to 20, and a result that overflows to
                    // zero or below, or exceeds LONG_TTL_MILLIS, is replaced by LONG_TTL_MILLIS.
                    val shiftedMs = InstallDecider.SHORT_TTL_MILLIS shl (failures - 1).coerceIn(0, 20)
                    if (shiftedMs <= 0L || shiftedMs > InstallDecider.LONG_TTL_MILLIS) {
                        InstallDecider.LONG_TTL_MILLIS
                    } else {
                        shiftedMs
                    }
                }
            // A last attempt stamped in the future, after the clock moved back, counts as elapsed
            // so the package cannot be locked out.
            val backoffElapsed =
                backoffMs == 0L || now < lastAttemptMs || (now - lastAttemptMs) >= backoffMs
            // Six or more failures against the same target block every non-forced attempt,
            // whatever the backoff.
            if (failures >= 6 || !backoffElapsed) {
                return FailedInstall(
                    "Waiting before retrying ${StoreVerifier.displayNameFor(packageName)}",
                )
            }
        }

        // Record the attempt before downloading.
        val stillSameTarget = prefs.getInt("target_vc.$packageName", -1) == targetVc
        // The timestamp is stored before any download, so it is written even when the download
        // later throws.
        val preEdit = prefs.edit()
        preEdit.putLong("last_attempt_ms.$packageName", now)
        preEdit.putInt("target_vc.$packageName", targetVc)
        // A new target clears the failure count, last reason and pending marker left by the
        // previous version.
        if (!stillSameTarget) {
            preEdit.putInt("failures.$packageName", 0)
            preEdit.remove("last_reason.$packageName")
            preEdit.remove("pending_since.$packageName")
        }
        preEdit.apply()

        val target = File(
            updatesDir(context),
            "pharoah-$packageName-$targetVc.apk",
        )
        val partial = File(
            updatesDir(context),
            "pharoah-$packageName-$targetVc.apk.part",
        )
        // Drop stale APKs of this package only, keeping the current target and its partial file.
        val keep = setOf(target.name, partial.name)
        // File names embed the package and versionCode, so this prefix matches only this package's
        // files.
        val stalePrefix = "pharoah-$packageName-"
        @Suppress("TooGenericExceptionCaught")
        try {
            updatesDir(context).listFiles { file ->
                file.name.startsWith(stalePrefix) && file.name !in keep
            }?.forEach { it.delete() }
        } catch (_: Throwable) {
            // A failed cleanup must never fail the install.
        }

        // Reuse a file already on disk when its hash matches the catalogue; it still goes
        // through every check below before it is handed over.
        val expectedSha256 = entry.sha256
        // An empty file, or one whose hash cannot be read, is never reused and is downloaded
        // again.
        val reusable = if (!target.isFile || target.length() <= 0) {
            false
        } else {
            @Suppress("TooGenericExceptionCaught")
            val onDiskSha256 = try {
                sha256Hex(target)
            } catch (_: Throwable) {
                null
            }
            onDiskSha256 != null && expectedSha256.equals(onDiskSha256, ignoreCase = true)
        }
        if (reusable) {
            android.util.Log.i(
                "SampleStore",
                "store: reusing verified $packageName vc$targetVc already on disk",
            )
        }
        if (!reusable) {
            // Removes any mismatched copy before downloading; the partial file is left for the
            // downloader.
            target.delete()

            try {
                // CancellationException is an Exception, so its catch must stay before the generic
                // one.
                downloadFile(context, entry.apkUrl, target, partial)
            } catch (e: CancellationException) {
                // Cancellation must propagate and is not recorded as a failure.
                throw e
            } catch (e: Exception) {
                // Network failure: record it; a later run will retry.
                SessionStore.recordFailure(context, packageName, targetVc, "download: ${e.message}", now)
                return FailedInstall(e.message ?: "Download failed")
            }

            // Check the download on the bytes stored, not the stream that produced them.
            val actualSha256 = try {
                sha256Hex(target)
            } catch (e: IOException) {
                // The stored file vanished between download and verify: fail safe.
                target.delete()
                SessionStore.recordFailure(
                    context, packageName, targetVc,
                    "verify: ${e.message}", now,
                )
                return FailedInstall("Update file disappeared before verification")
            }
            // Hex digests are compared case-insensitively, so catalogue casing does not matter.
            if (!expectedSha256.equals(actualSha256, ignoreCase = true)) {
                target.delete()
                partial.delete()
                android.util.Log.e(
                    "SampleStore",
                    "store: $packageName hash mismatch — expected $expectedSha256 got $actualSha256",
                )
                SessionStore.recordFailure(
                    context,
                    packageName,
                    targetVc,
                    "hash mismatch",
                    now,
                )
                return FailedInstall("Downloaded file failed its integrity check")
            }
        }

        // Parse the APK's own identity to make sure it is the app the catalogue promised, not
        // something else that happens to be at the URL.
        val identity = StoreVerifier.readApkIdentity(context, target)
        // A null identity means the archive could not be parsed and is rejected like a mismatch.
        if (identity == null || identity.packageName != packageName || identity.versionCode != targetVc) {
            target.delete()
            SessionStore.recordFailure(
                context, packageName, targetVc,
                "package/version mismatch", now,
            )
            return FailedInstall("Downloaded file was not the expected app")
        }

        // Any failure reading the archive yields an empty set, which fails the signer check below.
        val archiveDigests: Set<String> = run {
            @Suppress("TooGenericExceptionCaught")
            try {
                val archivePm = context.packageManager
                val flags =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        PackageManager.GET_SIGNING_CERTIFICATES
                    } else {
                        @Suppress("DEPRECATION")
                        PackageManager.GET_SIGNATURES
                    }
                val pi = archivePm.getPackageArchiveInfo(target.absolutePath, flags)
                pi?.let {
                    StoreVerifier.signerDigests(
                        it,
                        ArchiveSignatures(
                            archivePm,
                            target,
                            1,
                        ),
                    )
                } ?: emptySet()
            } catch (_: Throwable) {
                emptySet()
            }
        }

        val expectedSigner = StoreVerifier.signerSha256ByPackage[packageName]
        // All four must hold: digests were read, the package has a pin, the catalogue names that
        // pin, and the archive is signed by it. A package with no pin is always refused.
        val signerTrusted = archiveDigests.isNotEmpty() && expectedSigner != null &&
            entry.signerSha256 == expectedSigner &&
            expectedSigner in archiveDigests
        if (!signerTrusted) {
            target.delete()
            SessionStore.recordFailure(context, packageName, targetVc, "wrong signing cert", now)
            return FailedInstall("Update signature check failed")
        }

        // With no installed copy this set is empty and the continuity check below is skipped.
        val installedDigests: Set<String> = installed?.signerSha256 ?: emptySet()
        val replacementDigests = run {
            @Suppress("TooGenericExceptionCaught")
            try {
                val pmArchive = context.packageManager
                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    PackageManager.GET_SIGNING_CERTIFICATES
                } else {
                    @Suppress("DEPRECATION")
                    PackageManager.GET_SIGNATURES
                }
                pmArchive.getPackageArchiveInfo(target.absolutePath, flags)?.let { info ->
                    val full = StoreVerifier.signerDigests(
                        info,
                        ArchiveSignatures(
                            pmArchive,
                            target,
                            0,
                        ),
                    )
                    val pin = StoreVerifier.signerSha256ByPackage[info.packageName]
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        val multi = StoreVerifier.signerSetsByPackage[info.packageName] ?: emptySet()
                        // The archive is signed by exactly the pinned key.
                        val matchesPin = pin != null && full.size == 1 && pin in full
                        val multiTrusted = when {
                            // No pin: keep every signer; the installed-signer check below still applies.
                            pin == null -> full

                            !matchesPin -> emptySet()
                            // A single-signer archive also gets the declared digests from its
                            // signing certificate history.
                            multi.isNotEmpty() && !info.signingInfo?.hasMultipleSigners().let { it == true } -> {
                                val hist = info.signingInfo?.signingCertificateHistory?.map { s ->
                                    StoreVerifier.sha256Hex(s.toByteArray())
                                } ?: emptyList()
                                // Only history digests listed in signerSetsByPackage are added;
                                // other past keys are ignored.
                                full + hist.filter { it in multi }.toSet()
                            }

                            else -> full
                        }
                        // Drop the set if it no longer contains the pin.
                        if (pin != null && pin !in multiTrusted) emptySet() else multiTrusted
                    } else {
                        if (pin != null && pin !in full) emptySet() else full
                    }
                } ?: emptySet()
            } catch (_: Throwable) {
                emptySet()
            }
        }
        // The update must share at least one digest with the installed app. An empty replacement
        // set fails whenever an app is installed.
        if (installedDigests.isNotEmpty() && !replacementDigests.any { it in installedDigests }) {
            target.delete()
            SessionStore.recordFailure(context, packageName, targetVc, "signer differs from installed", now)
            return FailedInstall("Update is signed by a different key — refused")
        }

        android.util.Log.i("SampleStore", "store: $packageName vc$targetVc verified and ready to install")
        // The verified file stays on disk and is handed to the caller; it is reused on a later run
        // when its hash still matches.
        return ReadyInstall(entry, target)
    }
}
