package app.store.ui

import n.m3_2
import app.store.ui.m1_2

/**
 * Awaits a first down and calls [m1_2.f], then awaits events until no change with the down's id is
 * still down, and calls [m1_2.b].
 */
class PollLoopBody(@JvmField val observer: m1_2) {
    suspend fun b1.k0_2.invoke() {
        val down = m3_2.c(this) as b1.x_2
        val position = down.c
        observer.f()
        while (true) {
            // Each pass reads the next Main-pass batch. A change counts only if its id matches the
            // first down and it is pressed.
            val changes = (b(b1.l_2.Main) as b1.k_2).a
            var stillDown = false
            for (index in 0 until changes.size) {
                val change = changes[index] as b1.x_2
                if (b1.w.a(change.a, down.a) && change.d) {
                    stillDown = true
                    break
                }
            }
            // The loop ends once that pointer is released, then [m1_2.b] runs.
            if (!stillDown) {
                break
            }
        }
        observer.b()
    }
}
