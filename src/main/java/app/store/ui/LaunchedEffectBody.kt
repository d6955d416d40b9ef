package app.store.ui

import app.store.ui.g1_2
import app.store.ui.m1_2

/** Coroutine body that hands the pointer scope and observer to [g1_2]. */
class LaunchedEffectBody(@JvmField val pointerScope: b1.c0_2, @JvmField val observer: m1_2) {
    /**
     * Passes g1_2, built from the captured scope and observer, to c3.e0_2.c.
     */
    suspend fun c3.d0_2.invoke() {
        c3.e0_2.c(g1_2(pointerScope, observer, null))
    }
}
