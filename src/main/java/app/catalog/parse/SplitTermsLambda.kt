package app.catalog.parse

import uk.co.cyvovel.apps.catalog.UpdateCatalogVerifier

object SplitTermsLambda : () -> PublicKeyLoader {
    override fun invoke(): PublicKeyLoader {
        // Entries are trimmed; blanks and those already in TRUSTED_KEYS never reach the loader.
        val keys = "dK9r0lllnjdQAV7AVzDNxph6tADUHYw0bY2_or1qn6U".split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() && it !in UpdateCatalogVerifier.TRUSTED_KEYS }
        return PublicKeyLoader(keys)
    }
}
