/*
 * Extends an anti-aliased TextPaint that remembers the last shadow, decoration and stroke style
 * applied, so each setter changes the paint only when the value differs. Brush and stroke changes
 * go through a PaintDrawer that wraps this same paint, while shadow and decoration flags are set
 * on the paint directly. A null shadow, decoration or stroke style leaves things as they are, but
 * a null brush clears the shader.
 */
package text

import android.graphics.Paint
import android.text.TextPaint
import androidx.compose.ui.graphics.a_2
import drawing.DrawStyle
import drawing.Fill
import drawing.Stroke
import geometry.Size
import graphics.Brush
import graphics.ColorDefaults
import graphics.PaintDrawer
import graphics.ShaderBrush
import graphics.Shadow
import graphics.SolidColor
import style.TextDecoration

internal class TextStylePaint(density: Float) : TextPaint(Paint.ANTI_ALIAS_FLAG)
{
    init
    {
        this.density = density
    }

    internal val drawer: PaintDrawer = PaintDrawer(this)

    internal var shadow: Shadow = Shadow.None
        private set

    internal var decoration: TextDecoration = TextDecoration.None
        private set

    internal var strokeStyle: DrawStyle? = null
        private set

    internal fun applyBrush(brush: Brush?, size: Long, alpha: Float)
    {
        val drawer = drawer

        // A brush applies only when it is a specified solid colour or a shader brush with a known
        // size. Any other non-null brush leaves the shader unchanged.
        if (brush is SolidColor && brush.color != ColorDefaults.Unspecified || brush is ShaderBrush && size != Size.Unspecified)
        {
            // A NaN alpha reuses the paint's current alpha scaled to 0 to 1, so 255 gives 1.0. Any
            // other alpha is clamped, so 1.4 becomes 1.
            brush.applyTo(if (alpha.isNaN()) drawer.paint.alpha / 0xFF.toFloat() else alpha.coerceIn(0F, 1F), size, drawer)
        }
        else if (brush == null)
        {
            drawer.setShader(null)
        }
    }

    internal fun setStrokeStyle(style: DrawStyle?)
    {
        if (style == null)
        {
            return
        }

        // Only Fill and Stroke change the paint. Any other style is stored, which suppresses later
        // repeats, but it leaves the paint as it was.
        if (strokeStyle != style)
        {
            strokeStyle = style

            // Paint style 0 is fill, 1 is stroke.
            if (strokeStyle == Fill)
            {
                drawer.setPaintStyle(0)
            }
            else if (style is Stroke)
            {
                drawer.setPaintStyle(1)
                drawer.paint.strokeWidth = style.width
                drawer.paint.strokeMiter = style.miter
                drawer.setStrokeJoin(style.join)
                drawer.setStrokeCap(style.cap)
                // Clears any path effect left from earlier drawing, so the stroke is drawn plain.
                drawer.paint.pathEffect = null
            }
        }
    }

    internal fun setShadow(shadow: Shadow?)
    {
        if (shadow == null)
        {
            return
        }

        if (this.shadow != shadow)
        {
            this.shadow = shadow

            if (shadow == Shadow.None)
            {
                clearShadowLayer()
            }
            else
            {
                // A zero blur radius becomes Float.MIN_VALUE, because a radius of 0 would remove
                // the shadow layer instead of drawing a sharp shadow.
                setShadowLayer(if (this.shadow.blurRadius == 0F) Float.MIN_VALUE else this.shadow.blurRadius, this.shadow.offset.x, this.shadow.offset.y, a_2.o(this.shadow.color))
            }
        }
    }

    internal fun setDecoration(decoration: TextDecoration?)
    {
        if (decoration == null)
        {
            return
        }

        if (this.decoration != decoration)
        {
            this.decoration = decoration

            // Mask bit 1 marks underline, bit 2 line-through.
            isUnderlineText = (this.decoration.mask or 1) == this.decoration.mask
            // Each test holds when that bit is set. A mask of 3, for example, turns on both
            // underline and strike-through.
            isStrikeThruText = (this.decoration.mask or 2) == this.decoration.mask
        }
    }
}
