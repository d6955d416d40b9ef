/*
 * Builds an Android LocaleList from holder.c, taking each element's a as an AndroidLocale and
 * using its a, then wraps the list in a LocaleSpan or sets it as the paint's text locales.
 */
package text.locale

import android.os.LocaleList
import android.text.style.LocaleSpan
import app.text.StyledTextPaint
import v1.AndroidLocale
import v1.d_2

public object LocaleSpanHelper {
    /**
     * Throws ClassCastException if any element's a is not an AndroidLocale.
     */
    public fun toLocaleSpan(holder: d_2): Any =
        LocaleSpan(
            LocaleList(
                *holder.c
                    .map { (it.a as AndroidLocale).a }
                    .toTypedArray(),
            ),
        )

    public fun applyTextLocales(
        paint: StyledTextPaint,
        holder: d_2,
    ) {
        paint.textLocales =
            LocaleList(
                *holder.c
                    .map { (it.a as AndroidLocale).a }
                    .toTypedArray(),
            )
    }
}
