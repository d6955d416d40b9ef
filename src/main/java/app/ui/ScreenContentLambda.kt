/*
 * Holds the arguments of one composable call so that it can be run again later with a composer.
 * Variants 0 and 1 rebuild a StoreComposables.storeScreen call from a StoreContext, an action,
 * three string handlers and a text. Variant 2 passes five stored values to e on the stored
 * receiver.
 */
package app.ui

import a0.g2_2
import app.store.StoreContext

/**
 * Restart lambda shared by the store screen (variants 0 and 1) and by composable lambdas
 * taking five arguments (variant 2).
 */
class ScreenContentLambda : (a0.o_2, Int) -> Unit {
    val variant: Int
    val receiver: Any?
    val first: Any?
    val second: Any?
    val third: Any?
    val label: Any?
    val extra: Any?
    val changed: Int

    constructor(
        state: StoreContext,
        action: () -> Unit,
        firstHandler: (String) -> Unit,
        secondHandler: (String) -> Unit,
        text: String,
        thirdHandler: (String) -> Unit,
        changed: Int,
        variant: Int,
    ) {
        this.variant = variant
        this.receiver = state
        this.first = action
        this.second = firstHandler
        this.third = secondHandler
        this.label = text
        this.extra = thirdHandler
        this.changed = changed
    }

    /**
     * p4 is stored in extra and p5 in label, and invoke passes extra before label. So e receives
     * the five values in constructor order.
     */
    constructor(lambda: i0.p_2, p1: Any?, p2: Any?, p3: Any?, p4: Any?, p5: Any?, changed: Int) {
        this.variant = 2
        this.receiver = lambda
        this.first = p1
        this.second = p2
        this.third = p3
        this.extra = p4
        this.label = p5
        this.changed = changed
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: a0.o_2, changedFlags: Int) {
        // Any variant other than 0 or 1 takes the else branch, so the casts there must match what
        // the second constructor stored.
        when (variant) {
            0, 1 -> StoreComposables.storeScreen(
                receiver as StoreContext,
                first as () -> Unit,
                second as (String) -> Unit,
                third as (String) -> Unit,
                label as String,
                extra as (String) -> Unit,
                composer,
                g2_2.N2(changed or 1),
            )
            else -> (receiver as i0.p_2).e(first, second, third, extra, label, composer, g2_2.N2(changed) or 1)
        }
    }
}
