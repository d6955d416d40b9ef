/*
 * Builds a PublicKeyList from a built-in comma-separated key string, trimming entries and dropping
 * blanks and any in CatalogKeys.revokedKeys; INSTANCE is the shared loader.
 */
package app.store

import uk.co.cyvovel.apps.catalog.CatalogKeys

class KeyListLoader private constructor() : () -> PublicKeyList {
    override fun invoke(): PublicKeyList {
        // Comma-separated base64url keys, minus the revoked ones.
        val keys = "dK9r0lllnjdQAV7AVzDNxph6tADUHYw0bY2_or1qn6U"
            .split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() && it !in CatalogKeys.revokedKeys }
        // Copied into an ArrayList, the type PublicKeyList takes.
        return PublicKeyList(ArrayList(keys))
    }

    companion object {
        val INSTANCE: KeyListLoader = KeyListLoader()
    }
}
