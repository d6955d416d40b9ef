/*
 * Draws the edge effects held by overscrollEffect onto the native canvas. For each of four edges,
 * the paired effect is drawn and finished first if its c1 value is not zero. Then, if the edge's
 * main effect is not finished, the main effect is drawn and its c1 value is copied into the paired
 * effect with T1, so it gets drawn and finished on the next pass. If any draw returns true,
 * needsRedraw is set, and effect.i() is called at the end. Two instances are equal when they share
 * the same overscrollEffect, and info plays no part in equality.
 */
package app.overscroll

class DrawOverscrollModifier(val overscrollEffect: k_2, info: h1.t_2) : h1.i2_2(info), p0.f_2 {
    override fun c(scope: u0.e_2) {
        val drawScope = scope as g1.l0_2
        // b() is called before the early return, so it runs even when no edge is drawn.
        drawScope.b()
        val effect = overscrollEffect
        // When r0.f_2.e(effect.p) is true, no edge is drawn and no redraw is requested.
        if (r0.f_2.e(effect.p)) return
        val canvas = drawScope.c.h.a()
        // effect.l is refreshed on every draw, before any edge is handled.
        effect.l = effect.m_3.g()
        val emptyCanvas = s0.d_2.a
        val nativeCanvas = (canvas as s0.c_2).a
        // For each edge: finish a leftover stretch on the paired effect, then draw the active one
        val j = effect.j
        if (a0.g2_2.c1(j) != 0.0f) {
            effect.h(drawScope, j, nativeCanvas)
            j.finish()
        }
        val e = effect.e
        var needsRedraw = false
        if (!e.isFinished) {
            needsRedraw = effect.g(drawScope, e, nativeCanvas)
            // The value copied from e to j is what makes j nonzero at the check above on the next
            // draw.
            a0.g2_2.T1(j, a0.g2_2.c1(e))
        }
        val h = effect.h
        if (a0.g2_2.c1(h) != 0.0f) {
            effect.f(drawScope, h, nativeCanvas)
            h.finish()
        }
        val c = effect.c
        val padding = effect.a
        if (!c.isFinished) {
            val save = nativeCanvas.save()
            // The translation applies only to this draw, and restoreToCount undoes it afterwards.
            nativeCanvas.translate(0.0f, drawScope.N((padding.b as p.e0_2).b))
            val draw = c.draw(nativeCanvas)
            nativeCanvas.restoreToCount(save)
            // The draw result comes first in each of these or-expressions, so each draw call runs
            // even when needsRedraw is already true.
            needsRedraw = draw || needsRedraw
            a0.g2_2.T1(h, a0.g2_2.c1(c))
        }
        val k = effect.k
        if (a0.g2_2.c1(k) != 0.0f) {
            effect.g(drawScope, k, nativeCanvas)
            k.finish()
        }
        val f = effect.f
        if (!f.isFinished) {
            needsRedraw = effect.h(drawScope, f, nativeCanvas) || needsRedraw
            a0.g2_2.T1(k, a0.g2_2.c1(f))
        }
        val i = effect.i
        if (a0.g2_2.c1(i) != 0.0f) {
            val save = nativeCanvas.save()
            nativeCanvas.translate(0.0f, drawScope.N((padding.b as p.e0_2).b))
            i.draw(nativeCanvas)
            nativeCanvas.restoreToCount(save)
            i.finish()
        }
        val d = effect.d
        if (!d.isFinished) {
            needsRedraw = effect.f(drawScope, d, nativeCanvas) || needsRedraw
            a0.g2_2.T1(i, a0.g2_2.c1(d))
        }
        if (needsRedraw) effect.i()
    }

    override fun equals(other: Any?): Boolean
    {
        if (this === other) return true
        if (other !is DrawOverscrollModifier) return false
        // Only the effect is compared, so two modifiers built with different info are equal when
        // they share one effect.
        return this.overscrollEffect == other.overscrollEffect
    }

    override fun hashCode(): Int
    {
        return this.overscrollEffect.hashCode()
    }

    override fun toString(): String
    {
        return "DrawOverscrollModifier(overscrollEffect=${this.overscrollEffect})"
    }
}
