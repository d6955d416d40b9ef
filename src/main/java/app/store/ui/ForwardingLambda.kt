/*
 * Stores the arguments of one c3.g0_2.a call and, when invoked with a composer and an integer,
 * repeats that call with them, ignoring the integer's value.
 */
package app.store.ui

import kotlin.jvm.internal.Lambda

/** Restart lambda that calls c3.g0_2.a again with the captured arguments. */
class ForwardingLambda(
    @JvmField val text: String,
    @JvmField val modifier: m0.o_2,
    @JvmField val style: o1.e0_2,
    @JvmField val onTextLayout: Function1<*, *>,
    @JvmField val overflow: Int,
    @JvmField val softWrap: Boolean,
    @JvmField val maxLines: Int,
    @JvmField val minLines: Int,
    @JvmField val changed: Int,
    @JvmField val defaults: Int,
) : Lambda<Any?>(2), Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as a0.o_2
        (p2 as Number).toInt()
        // Bit 0 is set on the stored changed flags before they pass through a0.g2_2.x2.
        c3.g0_2.a(text, modifier, style, onTextLayout, overflow, softWrap, maxLines, minLines, composer, a0.g2_2.x2(changed or 1), defaults)
        return Unit
    }
}
