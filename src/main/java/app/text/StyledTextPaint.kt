/*
 * Extends TextPaint with a remembered decoration, shadow and draw style. Each setter ignores null
 * and changes the paint only when the new value differs from the stored one. Brush and stroke
 * settings go through nativePaint, which is built around this paint, and density is set at
 * construction.
 */
package app.text

import android.graphics.Paint
import android.text.TextPaint

class StyledTextPaint(density: Float) : TextPaint(Paint.ANTI_ALIAS_FLAG) {
    @JvmField
    val nativePaint = s0.f_2(this)

    @JvmField
    var textDecoration: z1.j_2 = z1.j_2.b

    @JvmField
    var shadow: s0.f0_2 = s0.f0_2.d

    @JvmField
    var style: u0.h_2? = null

    fun setBrush(brush: s0.m_2?, size: Long, alpha: Float) {
        if ((brush is s0.i0_2 && brush.a != s0.q_2.f) || (brush is s0.n_2 && size != r0.f_2.c)) {
            // When alpha is NaN it falls back to the paint's current alpha scaled to 0..1, else it
            // is clamped: 1.5 becomes 1.0, and NaN with alpha 128 gives about 0.50.
            brush.a(
                if (alpha.isNaN()) nativePaint.a.alpha / 255.0f else alpha.coerceIn(0.0f, 1.0f),
                size,
                nativePaint,
            )
        } else if (brush == null) {
            nativePaint.g(null)
        }
    }

    fun setDrawStyle(drawStyle: u0.h_2?) {
        if (drawStyle == null) return
        // An equal style returns before touching the paint, so repeated calls cost nothing.
        if (style != drawStyle) {
            style = drawStyle
            if (drawStyle == u0.j_2.a) {
                nativePaint.j(0)
            } else if (drawStyle is u0.k_2) {
                nativePaint.j(1)
                nativePaint.a.strokeWidth = drawStyle.a
                nativePaint.a.strokeMiter = drawStyle.b
                nativePaint.i(drawStyle.d)
                nativePaint.h(drawStyle.c)
                nativePaint.a.pathEffect = null
            }
        }
    }

    fun setShadow(value: s0.f0_2?) {
        if (value == null) return
        if (shadow != value) {
            shadow = value
            if (shadow == s0.f0_2.d) {
                clearShadowLayer()
            } else {
                // A zero blur radius is replaced by Float.MIN_VALUE because Android treats radius
                // 0 as removing the shadow layer.
                setShadowLayer(
                    shadow.c.takeIf { it != 0f } ?: Float.MIN_VALUE,
                    r0.c_2.d(shadow.b),
                    r0.c_2.e(shadow.b),
                    androidx.compose.ui.graphics.a_2.o(shadow.a),
                )
            }
        }
    }

    fun setDecoration(decoration: z1.j_2?) {
        if (decoration == null) return
        if (textDecoration != decoration) {
            textDecoration = decoration
            // Bit 1 means underline and bit 2 means strike-through, so a value of 3 sets both.
            isUnderlineText = (textDecoration.a or 1) == textDecoration.a
            isStrikeThruText = (textDecoration.a or 2) == textDecoration.a
        }
    }

    init {
        this.density = density
    }
}
