/*
 * Checks InstallDecider.decide, which turns a catalogue entry, the installed copy (or null) and a
 * device profile into one InstallDecision. The defaults yield an update: entry 5 and installed 4,
 * both signed with the pinned key, on an SDK 34 arm64 device without GMS. Each case changes one
 * field, so the expected decision shows which check wins.
 */
package app.store.install

import app.catalog.parse.InstalledApp
import app.catalog.parse.StoreVerifier
import app.store.install.InstallDecision.Allowed
import app.store.install.InstallDecision.AlreadyUpToDate
import app.store.install.InstallDecision.Blocked
import app.store.install.InstallDecision.InstallAvailable
import app.store.install.InstallDecision.NotCompatible
import app.store.install.InstallDecision.UpdateAvailable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import uk.co.cyvovel.apps.catalog.StoreCatalog

class InstallDeciderTest {
    private val pkg = "uk.co.cyvovel.auto"
    /**
     * getValue throws for a package with no pin, so the fixture needs this package in
     * StoreVerifier's map.
     */
    private val pin = StoreVerifier.signerSha256ByPackage.getValue(pkg)
    /**
     * single() throws unless the package's rotated set holds exactly one signer.
     */
    private val rotated = StoreVerifier.signerSetsByPackage.getValue(pkg).single()
    private val device = DeviceProfile(34, setOf("arm64-v8a"), gmsPresent = false)

    private fun entry(versionCode: Int = 5, signer: String = pin, installAllowed: Boolean = true, listing: StoreCatalog.Listing? = null) =
        StoreCatalog.Entry(pkg, versionCode, "1.$versionCode", "https://apps.acme.example/x.apk", "0".repeat(64), signer,
            sizeBytes = 1, installAllowed = installAllowed, listing = listing)

    private fun installed(versionCode: Int = 4, signers: Set<String> = setOf(pin), installer: String? = null) =
        InstalledApp(pkg, versionCode, "1.$versionCode", signers, installer)

    private fun decide(entry: StoreCatalog.Entry?, installed: InstalledApp?, device: DeviceProfile = this.device) =
        InstallDecider.decide(entry, installed, device, false)

    /**
     * A copy signed by an unknown key gives Allowed, both with the Play installer recorded and
     * with no installer at all.
     */
    @Test fun playInstalledCopiesAreLeftToPlay() {
        assertEquals(Allowed, decide(entry(), installed(installer = "com.android.vending", signers = setOf("f".repeat(64)))))
        assertEquals(Allowed, decide(entry(), installed(signers = setOf("f".repeat(64)))))
    }

    @Test fun incompatibleDevicesAreNamed() {
        val sdk = StoreCatalog.Listing(title = "A", minSdk = 35, abis = listOf("any"))
        // The reason quotes both levels: the listing's minSdk of 35 against the device's 34.
        assertEquals(NotCompatible("Requires Android SDK 35 (this device is SDK 34)"), decide(entry(listing = sdk), null))
        val abi = StoreCatalog.Listing(title = "A", abis = listOf("x86_64"))
        assertTrue((decide(entry(listing = abi), null) as NotCompatible).reason.startsWith("Requires ABI x86_64"))
        val gms = StoreCatalog.Listing(title = "A", abis = listOf("any"), requiresGms = true)
        assertEquals(NotCompatible("Requires Google Play services"), decide(entry(listing = gms), null))
    }

    @Test fun rotatedKeyNeedsApi28() {
        // On SDK 27, with the copy signed by the rotated key, a newer entry (5 over 4) is blocked.
        // An equal one (4) is AlreadyUpToDate. The same newer entry on the default SDK 34 device
        // is an update.
        val old = device.copy(sdkInt = 27)
        assertEquals(Blocked("Key rotation update requires Android 9 (API 28+); uninstall legacy copy first"),
            decide(entry(), installed(signers = setOf(rotated)), old))
        assertEquals(AlreadyUpToDate, decide(entry(versionCode = 4), installed(signers = setOf(rotated)), old))
        assertTrue(decide(entry(), installed(signers = setOf(rotated))) is UpdateAvailable)
    }

    @Test fun freshInstallNeedsInstallAllowedAndThePinnedSigner() {
        assertTrue(decide(entry(), null) is InstallAvailable)
        // installAllowed = false and a signer other than the pin give the same reason, so the
        // message does not tell them apart.
        assertEquals(Blocked("Not offered: signer pin mismatch"), decide(entry(installAllowed = false), null))
        assertEquals(Blocked("Not offered: signer pin mismatch"), decide(entry(signer = rotated), null))
    }

    @Test fun versionIsComparedBeforeSigner() {
        // An equal version (4 against 4) is AlreadyUpToDate even though the entry is signed with
        // the rotated key. Only at version 5 is that signer, which differs from the installed pin,
        // refused.
        assertEquals(AlreadyUpToDate, decide(entry(versionCode = 4, signer = rotated), installed()))
        assertEquals(Blocked("Update is signed by a different key — refused"), decide(entry(signer = rotated), installed()))
        assertEquals(UpdateAvailable(entry()), decide(entry(), installed()))
    }
}
