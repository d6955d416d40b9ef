/*
 * Starts a coroutine in scope that runs l2_2, built from reverse, state and the two floats in
 * swapped order (y first), and always returns true.
 */
package app.overscroll

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

class FlingAnimationLambda(val scope: c3.d0_2, val reverse: Boolean, val state: q2_2) : Lambda<Boolean>(2), Function2<Float, Float, Boolean> {
    override fun invoke(x: Float, y: Float): Boolean {
        val block = l2_2(reverse, state, y, x, null)
        a0.g2_2.B1(scope, null, 0, block, 3)
        return true
    }
}
