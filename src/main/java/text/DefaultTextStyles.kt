/*
 * Holds one default text style, loaded when the platform is ready, whether at creation or on a
 * later call. Until then, callers get UnavailableStyle, which is never cached.
 */
package text

import platform.Platform
import state.TextStyle

internal object DefaultTextStyles
{
    private val defaults = StyleCache().apply { style = if (Platform.isReady()) load() else null }

    internal fun getDefaultStyle(): TextStyle
    {
        val cached = defaults.style
        if (cached != null)
        {
            return cached
        }

        if (Platform.isReady())
        {
            val loaded = defaults.load()
            defaults.style = loaded
            return loaded
        }

        return UnavailableStyle
    }

}
