/*
 * Turns one small class into several Compose building blocks, picked by kind, with argument and
 * argument2 read as different types for each kind. Kinds 0 to 2 return a modifier from compose,
 * kind 3 puts a typeface span on a Spannable, and kind 4 and any higher kind emit store card
 * content through storeCard. Each composable branch uses the same pattern: it reads the composer's
 * slot with J(), keeps that value unless it equals the marker a0.n_2.a or a key reported a change
 * through g, and otherwise builds a new value and stores it with d0. Every S call is matched by a
 * later t call, and those pairs must stay balanced.
 */
package app.overscroll

import a0.v2_2
import a0.v3_2
import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import androidx.compose.foundation.layout.FillElement
import kotlin.Unit
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function3
import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.Lambda

/**
 * Nothing is checked when the object is built, so pairing a kind with arguments of the wrong types
 * only fails as a ClassCastException once invoke runs.
 */
class ComposeBlockLambda(val kind: Int, val argument: Any?, val argument2: Any?) : Lambda<Any>(3), Function3<Any?, Any?, Any?, Any>
{
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any {
        // Kinds 0, 1 and 2 all call the same compose method, which reads kind again to choose its
        // branch, and p3 is ignored for them.
        when (kind) {
            0 -> return compose(p1 as m0.o_2, p2 as a0.o_2)
            1 -> return compose(p1 as m0.o_2, p2 as a0.o_2)
            2 -> return compose(p1 as m0.o_2, p2 as a0.o_2)
            3 -> {
                // For kind 3, p1 is the span style and p2 and p3 are the start and end offsets
                // passed to setSpan.
                val spanStyle = p1 as o1.y_2; val start = p2 as Int; val end = p3 as Int
                val spannable = argument as Spannable
                val resolveTypeface = argument2 as Function4<Any?, Any?, Any?, Any?, Any?>
                val fontFamily = spanStyle.f; val weight = spanStyle.c
                // A style without a weight falls back to t1.l_2.i.
                val fontWeight = weight ?: t1.l_2.i
                // A missing style becomes the raw value 0 and a missing synthesis becomes 1,
                // before each is wrapped in its own type.
                val fontStyle = t1.j_2(spanStyle.d?.a ?: 0)
                val fontSynthesis = t1.k_2(spanStyle.e?.a ?: 1)
                // argument2 must return a Typeface from these four values, or the cast fails.
                val typeface = resolveTypeface(fontFamily, fontWeight, fontStyle, fontSynthesis) as Typeface
                spannable.setSpan(r1.m_2(typeface), start, end, 33)
                return Unit
            }
            // Kind 4 and every other kind reach storeCard, and invoke then returns Unit at the
            // end.
            4 -> storeCard(p1 as p.q_2, p2 as a0.o_2, p3 as Int)
            else -> storeCard(p1 as p.q_2, p2 as a0.o_2, p3 as Int)
        }
        return Unit
    }

    /** Builds the modifier of the variant selected by [kind]. */
    @Suppress("UNCHECKED_CAST")
    fun compose(modifier: m0.o_2, composer: a0.o_2): m0.o_2
    {
        // Kinds 0 and 1 return from inside this when, while kind 2 falls through to the animated
        // branch below.
        when (this.kind)
        {
            // Remembers a modifier wrapping the instance created for the interaction source
            0 ->
            {
                val composerImpl = composer as a0.u_2
                composerImpl.S(-353972293)
                // argument may be null, and then y1_2.a serves as the factory.
                val factory = this.argument as k1_2?
                val instance = (factory ?: y1_2.a).a(this.argument2 as o.l_2, composerImpl)
                composerImpl.S(1157296644)
                // The p1_2 wrapper is reused until the instance changes. On the first composition
                // J() returns the marker, so a wrapper is built then.
                val changed = composerImpl.g(instance)
                var remembered = composerImpl.J()
                if (changed || remembered == a0.n_2.a)
                {
                    remembered = p1_2(instance)
                    composerImpl.d0(remembered)
                }
                // These two t(false) calls close the groups opened by S(1157296644) and
                // S(-353972293).
                composerImpl.t(false)
                val result = remembered as p1_2
                composerImpl.t(false)
                return result
            }
            // Pointer input modifier keyed on the interaction source
            1 ->
            {
                val composerImpl = composer as a0.u_2
                composerImpl.S(-102778667)
                composerImpl.S(773894976)
                composerImpl.S(-492369756)
                var remembered = composerImpl.J()
                if (remembered == a0.n_2.a)
                {
                    // The coroutine scope is created only once, on the first composition. After
                    // that it is read back from the h0_2 holder through .a.
                    val createdScope = a0.u0_2.f(EmptyCoroutineContext, composerImpl)
                    remembered = a0.h0_2(createdScope)
                    composerImpl.d0(remembered)
                }
                composerImpl.t(false)
                val coroutineScope = (remembered as a0.h0_2).a
                composerImpl.t(false)
                composerImpl.S(-492369756)
                var rememberedState = composerImpl.J()
                if (rememberedState == a0.n_2.a)
                {
                    // The state starts as null and is kept across recompositions.
                    rememberedState = a0.g2_2.O1(null)
                    composerImpl.d0(rememberedState)
                }
                composerImpl.t(false)
                val state = rememberedState as a0.n1_2
                // Unlike the scope and the state, the callback from argument is passed through g2
                // again on every composition.
                val callback = a0.g2_2.g2(this.argument as Function1<*, *>, composerImpl)
                val interactionSource = this.argument2 as o.m_2
                composerImpl.S(922652220)
                // Because or is not short-circuit, both g checks run on every composition.
                val changed = (composerImpl.g(state) or composerImpl.g(interactionSource))
                var rememberedEffect = composerImpl.J()
                if (changed || rememberedEffect == a0.n_2.a)
                {
                    // The effect given to u0_2.b below is rebuilt whenever the state or the
                    // interaction source changes.
                    rememberedEffect = u_2(8, state, interactionSource)
                    composerImpl.d0(rememberedEffect)
                }
                composerImpl.t(false)
                a0.u0_2.b(interactionSource, rememberedEffect as Function1<*, *>, composerImpl)
                // The pointer-input modifier is keyed on interactionSource and gets the scope, the
                // state and the callback through t.b2_2.
                val result = b1.f0_2.a(m0.l_2.b, interactionSource, t.b2_2(coroutineScope, state, interactionSource, callback, null))
                composerImpl.t(false)
                return result
            }
        }
        // Animates the derived value and hands a reader of the animated value to the modifier factory
        val composerImpl = composer as a0.u_2
        composerImpl.S(759876635)
        // For kind 2, argument supplies the target value and argument2 maps a reader of the
        // animated value to a modifier.
        val function = this.argument as Function0<*>
        val spec = v.m0_2.a
        composerImpl.S(-1589795249)
        composerImpl.S(-492369756)
        var remembered = composerImpl.J()
        if (remembered == a0.n_2.a)
        {
            // Nothing keys this slot, so it is built only once, and a different function passed on
            // a later composition is not used.
            remembered = a0.g2_2.M0(function)
            composerImpl.d0(remembered)
        }
        composerImpl.t(false)
        val targetState = remembered as v3_2
        composerImpl.S(-492369756)
        var rememberedAnimatable = composerImpl.J()
        if (rememberedAnimatable == a0.n_2.a)
        {
            // The animatable starts at the target's value at the first composition, unwrapped
            // through .a and wrapped again in r0.c_2, with v.m0_2.c as its threshold.
            val initialValue = (targetState.value as r0.c_2).a
            val initial = r0.c_2(initialValue)
            val converter = v.m0_2.b
            val thresholdValue = v.m0_2.c
            val threshold = r0.c_2(thresholdValue)
            rememberedAnimatable = l.d_2(initial, converter, threshold, 8)
            composerImpl.d0(rememberedAnimatable)
        }
        composerImpl.t(false)
        val animatable = rememberedAnimatable as l.d_2
        // The effect is keyed on Unit, so the key never changes between compositions.
        a0.u0_2.d(Unit, v.l0_2(targetState, animatable, null), composerImpl)
        val animatedState = animatable.c
        composerImpl.t(false)
        val factory = this.argument2 as Function1<Any?, Any?>
        composerImpl.S(1227294510)
        // A new reader is made only when animatable.c changes.
        val changed = composerImpl.g(animatedState)
        var reader = composerImpl.J()
        if (changed || reader == a0.n_2.a)
        {
            reader = t.n_2(animatedState, 1)
            composerImpl.d0(reader)
        }
        val readValue = reader as Function0<*>
        composerImpl.t(false)
        // The factory receives the reader function rather than the current value.
        val result = factory.invoke(readValue) as m0.o_2
        composerImpl.t(false)
        return result
    }

    /** Store card content: the screenshot row (kind 4) or the entry row with its action button. */
    @Suppress("UNCHECKED_CAST")
    fun storeCard(scope: p.q_2, composer: a0.o_2, changed: Int)
    {
        when (this.kind)
        {
            4 ->
            {
                // Screenshots
                if ((changed and 0x51) == 0x10 && (composer as a0.u_2).A()) (composer as a0.u_2).N()
                else
                {
                    y.x1_2.b("Screenshots", null, z3.m_2.d, a0.g2_2.m1(14), null, t1.l_2.k, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 200070, 0, 131026)
                    val modifier = androidx.compose.foundation.a_2.e(androidx.compose.foundation.a_2.f(composer))
                    val spacing = p.h_2.a
                    val arrangement = p.e_2(8, p.g_2.h)
                    val listing = this.argument as a4.h_2
                    val screenshots: v3_2 = this.argument2 as a0.n1_2
                    val composerImpl = composer as a0.u_2
                    composerImpl.S(693286680)
                    // The screenshot row uses an arrangement with a spacing of 8 and the alignment
                    // m0.a_2.c.
                    val measurePolicy = p.l0_2.a(arrangement, m0.a_2.c, composerImpl)
                    composerImpl.S(-1323940314)
                    val groupKey = composerImpl.N
                    val locals = composerImpl.p()
                    val nodeFactory = g1.k_2.b
                    val content = androidx.compose.ui.layout.a_2.i(modifier)
                    // If the composer's applier is not an a0.e_2, t.a1_2.K() is called before the
                    // node is set up.
                    if (composerImpl.a !is a0.e_2) t.a1_2.K()
                    composerImpl.U()
                    // The M flag decides between o(nodeFactory) and g0(). The column in the entry
                    // branch follows the same steps.
                    if (composerImpl.M) composerImpl.o(nodeFactory)
                    else composerImpl.g0()
                    a0.g2_2.l2(composerImpl, measurePolicy, g1.k_2.e)
                    a0.g2_2.l2(composerImpl, locals, g1.k_2.d)
                    val keySetter = g1.k_2.f
                    // The key setter runs when M is set or when the slot no longer holds groupKey.
                    if (composerImpl.M || composerImpl.J() != groupKey) a0.p_2.y(groupKey, composerImpl, groupKey, keySetter)
                    content.invoke(v2_2(composerImpl), composerImpl, 0)
                    composerImpl.S(2058660585)
                    composerImpl.S(-1981592603)
                    var index = 0
                    for (item in screenshots.value as List<*>)
                    {
                        val screenshot = item as s0.e_2
                        // Because of the pre-increment, the labels count from 1. For a listing
                        // whose b is "X", two screenshots are labelled "X screenshot 1" and "X
                        // screenshot 2".
                        val contentDescription = "${listing.b} screenshot ${++index}"
                        val imageModifier = androidx.compose.foundation.layout.b_2.b(220)
                        composerImpl.S(-1396260732)
                        val alignment = m0.a_2.b
                        val contentScale = e1.g_2.a
                        composerImpl.S(1157296644)
                        val imageChanged = composerImpl.g(screenshot)
                        var painter = composerImpl.J()
                        // Each screenshot gets its own painter, rebuilt only when that screenshot
                        // changes, and sized from the bitmap's width and height.
                        if (imageChanged || painter == a0.n_2.a)
                        {
                            val srcOffset = a2.i_2.b
                            val size = a0.g2_2.L(screenshot.a.getWidth(), screenshot.a.getHeight())
                            val bitmapPainter = v0.a_2(screenshot, srcOffset, size)
                            bitmapPainter.h = 1
                            composerImpl.d0(bitmapPainter)
                            painter = bitmapPainter
                        }
                        composerImpl.t(false)
                        androidx.compose.foundation.a_2.a(painter as v0.a_2, contentDescription, imageModifier, alignment, contentScale, 1.0f, null, composerImpl, 392, 0)
                        composerImpl.t(false)
                    }
                    // This closes the row that was opened above.
                    m1_2.j(composerImpl, false, false, true, false)
                    composerImpl.t(false)
                }
                return
            }
            else ->
            {
                // Row with the entry's texts and an action button
                if ((changed and 0x51) == 0x10 && (composer as a0.u_2).A()) (composer as a0.u_2).N()
                else
                {
                    val alignment = m0.a_2.d
                    val fill: FillElement = androidx.compose.foundation.layout.b_2.a
                    // In this branch, argument is the entry shown and argument2 is the Context
                    // passed on to the click handler.
                    val entry = this.argument as u3.c_2
                    val context = this.argument2 as Context
                    val composerImpl = composer as a0.u_2
                    composerImpl.S(693286680)
                    val measurePolicy = p.l0_2.a(p.h_2.a, alignment, composerImpl)
                    composerImpl.S(-1323940314)
                    val groupKey = composerImpl.N
                    val locals = composerImpl.p()
                    val nodeFactory = g1.k_2.b
                    val content = androidx.compose.ui.layout.a_2.i(fill)
                    // The applier check is done once and then reused for both the row and the
                    // nested column.
                    val hasApplier = composerImpl.a is a0.e_2
                    if (!hasApplier) t.a1_2.K()
                    composerImpl.U()
                    if (composerImpl.M) composerImpl.o(nodeFactory)
                    else composerImpl.g0()
                    val setMeasurePolicy = g1.k_2.e
                    a0.g2_2.l2(composerImpl, measurePolicy, setMeasurePolicy)
                    val setLocals = g1.k_2.d
                    a0.g2_2.l2(composerImpl, locals, setLocals)
                    val keySetter = g1.k_2.f
                    if (composerImpl.M || composerImpl.J() != groupKey) a0.p_2.y(groupKey, composerImpl, groupKey, keySetter)
                    content.invoke(v2_2(composerImpl), composerImpl, 0)
                    composerImpl.S(2058660585)
                    val rowScope = p.n0_2.a
                    val columnModifier = p.m0_2.a()
                    composerImpl.S(-483455358)
                    val columnPolicy = p.p_2.a(p.h_2.b, composerImpl)
                    composerImpl.S(-1323940314)
                    val columnKey = composerImpl.N
                    val columnLocals = composerImpl.p()
                    val columnContent = androidx.compose.ui.layout.a_2.i(columnModifier)
                    if (!hasApplier) t.a1_2.K()
                    composerImpl.U()
                    if (composerImpl.M) composerImpl.o(nodeFactory)
                    else composerImpl.g0()
                    a0.g2_2.l2(composerImpl, columnPolicy, setMeasurePolicy)
                    a0.g2_2.l2(composerImpl, columnLocals, setLocals)
                    if (composerImpl.M || composerImpl.J() != columnKey) a0.p_2.y(columnKey, composerImpl, columnKey, keySetter)
                    columnContent.invoke(v2_2(composerImpl), composerImpl, 0)
                    composerImpl.S(2058660585)
                    // The column holds three texts: entry.b at 14, entry.c at 11 and a fixed label
                    // at 10.
                    y.x1_2.b(entry.b, null, z3.m_2.d, a0.g2_2.m1(14), null, t1.l_2.k, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composerImpl, 200064, 0, 131026)
                    y.x1_2.b(entry.c, null, z3.m_2.e, a0.g2_2.m1(11), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composerImpl, 3456, 0, 131058)
                    y.x1_2.b("Managed via Google Play Store", null, z3.m_2.f, a0.g2_2.m1(10), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composerImpl, 3462, 0, 131058)
                    // These four calls close the column's groups, and only the second of them
                    // passes true.
                    composerImpl.t(false)
                    composerImpl.t(true)
                    composerImpl.t(false)
                    composerImpl.t(false)
                    // The click handler captures the row scope, the entry and the context, with 3
                    // as its selector.
                    val onClick = q.n_2(rowScope, entry, context, 3)
                    t.a1_2.f(onClick, null, false, null, null, null, null, null, null, z3.c_2.e, composerImpl, 805306368, 510)
                    m1_2.j(composerImpl, false, true, false, false)
                }
                return
            }
        }
    }
}
