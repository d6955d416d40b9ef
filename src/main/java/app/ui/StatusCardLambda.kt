/*
 * Draws the body of a store status card as stacked labels through StoreComposables.showLabel. A
 * headline in headlineColor comes first, then the notice and, for a failed check, a fixed
 * explanation, both in bodyColor at size 11.
 */
package app.ui

import a0.g2_2
import a0.o_2
import a0.u_2
import p.r_2

/** Body of a store card: variant 0 reports a failed check, any other variant a channel notice. */
class StatusCardLambda(val notice: String, val variant: Int) : (r_2, o_2, Int) -> Unit {
    override fun invoke(scope: r_2, composer: o_2, changed: Int) {
        // When the masked flags equal 16 and impl.A() returns true, impl.N() is called and no
        // label is drawn.
        if ((changed and 0x51) == 16) {
            val impl = composer as u_2
            if (impl.A()) {
                impl.N()
                return
            }
        }
        if (variant == 0) {
            StoreComposables.showLabel("Last check failed", null, StoreComposables.headlineColor, g2_2.t1(13), t1.l_2.k, composer, 28038, 2)
            val bodyColor = StoreComposables.bodyColor
            StoreComposables.showLabel(notice, null, bodyColor, g2_2.t1(11), null, composer, 3456, 18)
            StoreComposables.showLabel(
                "The versions below are from the last update list this phone verified.",
                null, bodyColor, g2_2.t1(11), null, composer, 3462, 18,
            )
        } else {
            StoreComposables.showLabel("Channel notice", null, StoreComposables.headlineColor, g2_2.t1(12), t1.l_2.k, composer, 28038, 2)
            StoreComposables.showLabel(notice, null, StoreComposables.bodyColor, g2_2.t1(11), null, composer, 3456, 18)
        }
    }
}
