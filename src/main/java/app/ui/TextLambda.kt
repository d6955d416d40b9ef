/*
 * Keeps every showLabel argument so the label call can be repeated with a new composer.
 */
package app.ui

import a0.g2_2

/** Restart lambda of [StoreComposables.showLabel]. */
class TextLambda(
    val text: String,
    val modifier: m0.o_2?,
    val color: Long,
    val fontSize: Long,
    val style: t1.l_2?,
    val changed: Int,
    val defaults: Int,
) : (a0.o_2, Int) -> Unit {
    /**
     * Passes the stored flags with the lowest bit set through g2_2.N2, while defaults goes through
     * unchanged.
     */
    override fun invoke(composer: a0.o_2, changedFlags: Int) =
        StoreComposables.showLabel(text, modifier, color, fontSize, style, composer, g2_2.N2(changed or 1), defaults)
}
