package app.catalog.parse

import uk.co.cyvovel.apps.catalog.TRUSTED_KEY_IDS

object SplitTermsLambda : () -> PublicKeyLoader {
    override fun invoke(): PublicKeyLoader {
        // Entries are trimmed; blanks and those already in TRUSTED_KEY_IDS never reach the loader.
        val keys = "dK9r0lllnjdQAV7AVzDNxph6tADUHYw0bY2_or1qn6U".split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() && it !in TRUSTED_KEY_IDS }
        return PublicKeyLoader(keys)
    }
}
