/*
 * Measures the child once and reports a size that differs from it by twice the inset j0_2.a,
 * converted by scope.g. Kind 0 shrinks the size and kind 1 grows it, and each gives the inset and
 * the placeable to l_2 for placement.
 */
package app.overscroll

import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.Lambda

class SizeLayoutLambda(val kind: Int) : Lambda<e1.y_2>(3), Function3<e1.z_2, e1.w, a2.a_2, e1.y_2>
{
    fun measure(scope: e1.z_2, measurable: e1.w, constraints: Long): e1.y_2 {
        return when (kind) {
            // Reports the measured size reduced by twice the inset
            0 -> {
                val placeable = measurable.b(constraints)
                val inset = scope.g(j0_2.a * 2)
                // For example, if the inset converts to 16 and S() and R() give 100 and 10, kind 0
                // reports 84 by 0, because each side is clamped at zero.
                e1.z_2.l0(scope, (placeable.S() - inset).coerceAtLeast(0), (placeable.R() - inset).coerceAtLeast(0), l_2(inset, 0, placeable))
            }
            // Reports the measured size enlarged by twice the inset
            else -> {
                val placeable = measurable.b(constraints)
                val inset = scope.g(j0_2.a * 2)
                // Kind 1 takes c and h instead and does not clamp. With an inset of 16, 100 by 40
                // becomes 116 by 56.
                val width = placeable.c + inset; val height = placeable.h + inset
                e1.z_2.l0(scope, width, height, l_2(inset, 1, placeable))
            }
        }
    }

    override fun invoke(scope: e1.z_2, measurable: e1.w, constraints: a2.a_2): e1.y_2 {
        return measure(scope, measurable, constraints.a)
    }

    companion object {
        /**
         * Both variants are shared single instances, so callers reuse them instead of building new
         * ones.
         */
        @JvmField val shrinking = SizeLayoutLambda(0); @JvmField val growing = SizeLayoutLambda(1)
    }
}
