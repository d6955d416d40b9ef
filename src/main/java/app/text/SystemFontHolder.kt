/*
 * Holds one shared font cache whose resolver is created only when the system font environment
 * check passes. resolve() creates and stores the resolver on first need, or returns
 * FallbackFontResolver otherwise.
 */
package app.text

import a0.FontResolver
import r2.PlatformCheck

object SystemFontHolder {
    @JvmField
    val cache = PlatformFontCache().apply {
        resolver = if (PlatformCheck.isSystemFontEnvironmentPresent()) getOrCreateFontResolver() else null
    }

    fun resolve(): FontResolver =
        cache.resolver
            ?: if (PlatformCheck.isSystemFontEnvironmentPresent()) cache.getOrCreateFontResolver().also { cache.resolver = it }
            else FallbackFontResolver
}
