/*
 * Pins StoreVerifier's allowlist, package-name rules and display-name fallback. Allowlist
 * membership is exact and case-sensitive, and null is never allowed. A valid name needs at least
 * one dot and segments that start with a letter and are not empty.
 */
package app.catalog.parse

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StoreVerifierTest {
    @Test
    fun allowlistTakesOnlyValidListedNames() {
        assertEquals(9, StoreVerifier.allowedPackages.size)
        assertTrue(StoreVerifier.isAllowed("uk.co.cyvovel.auto"))
        assertFalse(StoreVerifier.isAllowed("uk.co.cyvovel.vehiclescanner"))
        assertFalse(StoreVerifier.isAllowed("UK.co.cyvovel.auto"))
        assertFalse(StoreVerifier.isAllowed(null))
    }

    @Test
    fun packageNameBounds() {
        assertTrue(StoreVerifier.isValidPackageName("a.b"))
        assertFalse(StoreVerifier.isValidPackageName("ab"))
        assertFalse(StoreVerifier.isValidPackageName("a."))
        assertFalse(StoreVerifier.isValidPackageName("1a.b"))
        assertFalse(StoreVerifier.isValidPackageName("nodots"))
        // Two characters plus 126 gives 128, the longest accepted name; one more character is
        // refused.
        val longest = "a." + "b".repeat(126)
        assertTrue(StoreVerifier.isValidPackageName(longest))
        assertFalse(StoreVerifier.isValidPackageName(longest + "b"))
    }

    @Test
    fun displayNameFallsBackToPackage() {
        assertEquals("Acme Auto", StoreVerifier.displayNameFor("uk.co.cyvovel.auto"))
        // An unlisted package has no display name, so its package name is returned unchanged.
        assertEquals("com.example.other", StoreVerifier.displayNameFor("com.example.other"))
    }
}
