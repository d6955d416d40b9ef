/*
 * One Function3 class serves several unrelated bodies chosen by kind, with captured holding the
 * one extra value each body casts to its own type. A wrong pairing fails with ClassCastException:
 * kind 0 needs an h2_2, 1 an o1.e0_2, 2 a v.y0_2, 3 an m0.o_2, 4 an e3.b_2, 5 a k3.d_2, 6 a
 * Listing, 7 an AppRelease, and any other kind a Context. invoke sends 1 and 2 to composeModifier
 * and 6, 7 and the rest to storeCardBody. Kind 1 pairs with kind 0: the modifier it builds wraps a
 * kind-0 instance that measures with the holder kind 1 keeps current.
 */
package app.store.ui

import a0.v2_2
import a0.v3_2
import android.content.Context
import androidx.compose.foundation.layout.FillElement
import kotlin.jvm.internal.Lambda
import release.AppRelease
import storefront.StoreColors
import storefront.StoreComposables
import app.store.ui.a1_2
import app.store.ui.h2_2
import app.store.ui.t1_2
import uk.co.cyvovel.apps.catalog.StoreCatalog.Listing

/** Lambda class shared by several bodies; [kind] selects the one that runs. */
class StoreCardContent(@JvmField val kind: Int, @JvmField val captured: Any?) :
    Lambda<Any?>(3), Function3<Any?, Any?, Any?, Any?> {

    /**
     * On each path every S is closed by a t(false) before the next step or the return, so the
     * calls stay balanced.
     */
    fun composeModifier(modifier: m0.o_2, composerParam: a0.o_2): m0.o_2 {
        // Slots read with J are compared with this value by identity to tell that nothing has yet
        // been stored there with d0.
        val empty = a0.n_2.a
        when (kind) {
            1 -> {
                val composer = composerParam as a0.u_2
                composer.S(1582736677)
                val density = composer.m(h1.v1_2.e) as a2.b_2
                val fontResolver = composer.m(h1.v1_2.h) as t1.d_2
                val layoutDirection = composer.m(h1.v1_2.k) as a2.l_2
                val style = captured as o1.e0_2
                composer.S(511388516)
                // The style is re-resolved only when g reports a change in style or
                // layoutDirection, or the slot is still empty; the non-short-circuit or makes g
                // run for both arguments on every pass.
                val styleChanged = composer.g(style) or composer.g(layoutDirection)
                var resolvedSlot = composer.J()
                if (styleChanged || resolvedSlot === empty) {
                    resolvedSlot = a0.g2_2.j2(style, layoutDirection)
                    composer.d0(resolvedSlot)
                }
                composer.t(false)
                val resolvedStyle = resolvedSlot as o1.e0_2
                composer.S(511388516)
                // This second cache is keyed on the font resolver and on the first cache's output,
                // so a change to either input reruns the font lookup.
                val fontChanged = composer.g(fontResolver) or composer.g(resolvedStyle)
                var typefaceSlot = composer.J()
                if (fontChanged || typefaceSlot === empty) {
                    val spanStyle = resolvedStyle.a
                    val fontFamily = spanStyle.f
                    // A missing weight falls back to t1.l_2.i, a missing style to 0 and missing
                    // synthesis to 1; only fontFamily may reach the resolver as null.
                    val fontWeight = spanStyle.c ?: t1.l_2.i
                    val fontStyle = spanStyle.d
                    val styleValue = if (fontStyle != null) fontStyle.a else 0
                    val fontSynthesis = spanStyle.e
                    val synthesisValue = if (fontSynthesis != null) fontSynthesis.a else 1
                    typefaceSlot = (fontResolver as t1.f_2).b(fontFamily, fontWeight, styleValue, synthesisValue)
                    composer.d0(typefaceSlot)
                }
                composer.t(false)
                val typeface = typefaceSlot as v3_2
                composer.S(-492369756)
                var sizeSlot = composer.J()
                // This slot has no keys, so the holder is created once; later changes are written
                // into it in place by the comparison below.
                if (sizeSlot === empty) {
                    val value = typeface.value
                    val created = h2_2()
                    sizeSlot = created
                    created.a = layoutDirection
                    created.b = density
                    created.c = fontResolver
                    created.d = style
                    created.e = value
                    created.f = t1_2.b(style, density, fontResolver)
                    composer.d0(sizeSlot)
                }
                composer.t(false)
                val textSize = sizeSlot as h2_2
                val value = typeface.value
                // layoutDirection is compared by identity and the other inputs with equals; if any
                // differs, all five are stored and f is recomputed. A new holder keeps the
                // captured style in d, so when the resolved style differs from it, d and f are
                // refreshed on that same pass.
                if (layoutDirection !== textSize.a || density != textSize.b || fontResolver != textSize.c ||
                    resolvedStyle != textSize.d || value != textSize.e
                ) {
                    textSize.a = layoutDirection
                    textSize.b = density
                    textSize.c = fontResolver
                    textSize.d = resolvedStyle
                    textSize.e = value
                    textSize.f = t1_2.b(resolvedStyle, density, fontResolver)
                }
                // The kind-0 instance gets the holder itself and so reads f as updated here on
                // later passes; this branch starts from m0.l_2.b and ignores the incoming
                // modifier.
                val result = androidx.compose.ui.layout.a_2.g(m0.l_2.b, StoreCardContent(0, textSize))
                composer.t(false)
                return result
            }
            else -> {
                val composer = composerParam as a0.u_2
                composer.S(1980580247)
                val density = composer.m(h1.v1_2.e) as a2.b_2
                composer.S(-492369756)
                var sizeSlot = composer.J()
                if (sizeSlot === empty) {
                    // Created once from a2.k_2(0L) and then reused from the slot for as long as it
                    // holds a value.
                    sizeSlot = a0.g2_2.O1(a2.k_2(0L))
                    composer.d0(sizeSlot)
                }
                composer.t(false)
                val sizeState = sizeSlot as a0.n1_2
                val manager = captured as v.y0_2
                val centerLambda = q.g_2(3, manager, sizeState)
                composer.S(-233457119)
                // The size callback is rebuilt only when g reports a change in sizeState or
                // density, or the slot is empty, while centerLambda is rebuilt on every pass.
                val changed = composer.g(sizeState) or composer.g(density)
                var callbackSlot = composer.J()
                if (changed || callbackSlot === empty) {
                    callbackSlot = v.c1_2(density, sizeState, 1)
                    composer.d0(callbackSlot)
                }
                val sizeCallback = callbackSlot as Function1<*, *>
                composer.t(false)
                val defaultSpec: l.q_2 = v.m0_2.a
                val factory = m.n1_2(2, centerLambda, sizeCallback)
                val result = a0.g2_2.w0(modifier, h1.h2_2.a, factory)
                composer.t(false)
                return result
            }
        }
    }

    fun storeCardBody(column: p.q_2, composer: a0.o_2, changed: Int) {
        when (kind) {
            6 -> {
                // Output is skipped only when the masked flags equal exactly 16 and A returns
                // true. For example, changed 0x10 masks to 16 and may skip, while 0x11 masks to 17
                // and always draws.
                if ((changed and 0x51) == 16) {
                    val impl = composer as a0.u_2
                    if (impl.A()) {
                        impl.N()
                        return
                    }
                }
                y.x1_2.b("About this app", null, StoreColors.heading, a0.g2_2.m1(14), null, t1.l_2.k, null, 0L, null, null, 0L,
                    0, false, 0, 0, null, null, composer, 200070, 0, 131026)
                val impl = composer as a0.u_2
                // The description is drawn inside its own group and only when it contains a
                // non-whitespace character.
                impl.S(-1981594274)
                val listing = captured as Listing
                if (!listing.description.isBlank()) {
                    y.x1_2.b(listing.description, null, StoreColors.body, a0.g2_2.m1(12), null, null, null, 0L, null, null, 0L, 0,
                        false, 0, 0, null, null, impl, 3456, 0, 131058)
                }
                impl.t(false)
                val category = "Category: " + listing.category
                val body = StoreColors.body
                y.x1_2.b(category, null, body, a0.g2_2.m1(11), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                    null, impl, 3456, 0, 131058)
                // ABIs are joined with a comma and a space, so arm64-v8a and x86_64 give
                // "arm64-v8a, x86_64", and an empty list gives an empty string.
                val abis = listing.abis.joinToString(", ")
                val playServices = if (listing.requiresPlayServices) "required" else "not required"
                val builder = StringBuilder("Compatibility: Android SDK ")
                m.m1_2.k(builder, listing.minSdk, "+ \u00b7 ABIs ", abis, " \u00b7 Google Play services ")
                y.x1_2.b(builder.append(playServices).toString(), null, body, a0.g2_2.m1(11), null, null, null, 0L, null, null,
                    0L, 0, false, 0, 0, null, null, impl, 3456, 0, 131058)
                impl.S(-1981593709)
                // Permissions form one comma-separated line in their own group, drawn only when
                // the list is not empty.
                if (!listing.permissions.isEmpty()) {
                    y.x1_2.b("Permissions: " + listing.permissions.joinToString(", "), null, body,
                        a0.g2_2.m1(11), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, impl,
                        3456, 0, 131058)
                }
                impl.t(false)
                val privacyPolicy = listing.privacyPolicy
                if (!privacyPolicy.isBlank()) {
                    y.x1_2.b("Privacy policy: " + privacyPolicy, null, StoreColors.link, a0.g2_2.m1(11), null, null, null, 0L, null,
                        null, 0L, 0, false, 0, 0, null, null, impl, 3456, 0, 131058)
                }
                return
            }
            7 -> {
                if ((changed and 0x51) == 16) {
                    val impl = composer as a0.u_2
                    if (impl.A()) {
                        impl.N()
                        return
                    }
                }
                y.x1_2.b("Release notes", null, StoreColors.heading, a0.g2_2.m1(14), null, t1.l_2.k, null, 0L, null, null, 0L, 0,
                    false, 0, 0, null, null, composer, 200070, 0, 131026)
                // There is no blank check here, so empty release notes still produce a text call
                // under the heading.
                y.x1_2.b((captured as AppRelease).releaseNotes, null, StoreColors.body, a0.g2_2.m1(12), null, null, null, 0L, null,
                    null, 0L, 0, false, 0, 0, null, null, composer, 3456, 0, 131058)
                return
            }
            else -> {
                // The column only counts as unchanged when the caller has not already decided it.
                val dirty = if ((changed and 0xe) == 0) changed or (if ((composer as a0.u_2).g(column)) 4 else 2) else changed
                if ((dirty and 0x5b) == 18) {
                    val impl = composer as a0.u_2
                    if (impl.A()) {
                        impl.N()
                        return
                    }
                }
                y.x1_2.b("Allow app installs from Orbit Store", null, StoreColors.warning, a0.g2_2.m1(14), null, t1.l_2.k, null,
                    0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 200070, 0, 131026)
                y.x1_2.b("Android requires you to allow 'Install unknown apps' for Orbit Store once before it can install or update apps. Every first install still shows Android's confirmation dialog.",
                    null, StoreColors.body, a0.g2_2.m1(12), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                    null, composer, 3462, 0, 131058)
                androidx.compose.foundation.layout.a_2.a(androidx.compose.foundation.layout.b_2.b(4), composer)
                // The button action is built from the column and the captured Context.
                a1_2.f(q.g_2(16, column, captured as Context), null, false, null, null, null, null, null, null,
                    StoreComposables.allowInstallsButtonContent, composer, 805306368, 510)
                return
            }
        }
    }

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        when (kind) {
            0 -> {
                val measureScope = p1 as e1.z_2
                val measurable = p2 as e1.w
                val constraints = (p3 as a2.a_2).a
                val fillElement: FillElement = androidx.compose.foundation.layout.b_2.a
                androidx.compose.foundation.layout.b_2.a(m0.l_2.b, Float.NaN, Float.NaN)
                // f packs two ints into one Long: the upper 32 bits are clamped to the j..h range
                // of the constraints and the lower 32 bits to the i..g range. For example, (100
                // shl 32) or 40 with ranges 0..80 and 0..60 yields 80 and 40.
                val size = (captured as h2_2).f
                val placeable = measurable.b(
                    a2.a_2.a(
                        constraints,
                        (size shr 32).toInt().coerceIn(a2.a_2.j(constraints), a2.a_2.h(constraints)),
                        0,
                        (size and 0xffffffffL).toInt().coerceIn(a2.a_2.i(constraints), a2.a_2.g(constraints)),
                        0,
                        10,
                    ),
                )
                return e1.z_2.l0(measureScope, placeable.c, placeable.h, p.u_2(placeable, 3))
            }
            // p3 must be a Number even though its value is discarded; composeModifier takes the
            // cached text-size branch for kind 1 and the size-state branch for kind 2.
            1 -> {
                val modifier = p1 as m0.o_2
                val composer = p2 as a0.o_2
                (p3 as Number).toInt()
                return composeModifier(modifier, composer)
            }
            2 -> {
                val modifier = p1 as m0.o_2
                val composer = p2 as a0.o_2
                (p3 as Number).toInt()
                return composeModifier(modifier, composer)
            }
            3 -> {
                // p1 carries the node composer in field a, while the calling composer only
                // supplies keyHash and materializes the captured modifier.
                val nodeComposerBase = (p1 as v2_2).a
                val composer = p2 as a0.o_2
                (p3 as Number).toInt()
                val keyHash = (composer as a0.u_2).N
                val materialized = a0.g2_2.E1(composer, captured as m0.o_2)
                val nodeComposer = nodeComposerBase as a0.u_2
                nodeComposer.S(509942095)
                a0.g2_2.l2(nodeComposer, materialized, g1.k_2.c)
                val setKeyHash = g1.k_2.f
                // a0.p_2.y runs only when nodeComposer.M is true or the slot read by J differs
                // from keyHash.
                if (nodeComposer.M || nodeComposer.J() != keyHash) {
                    a0.p_2.y(keyHash, nodeComposer, keyHash, setKeyHash)
                }
                nodeComposer.t(false)
                return Unit
            }
            4 -> {
                // Kind 4 takes the first inner branch, so n.q_2 wraps p3 and the captured e3.b_2,
                // and p2 goes unused.
                a0.p_2.z(p1)
                val lambda: Lambda<*> = when (kind) {
                    4 -> n.q_2(p3, captured as e3.b_2, null, 6)
                    else -> m.u_2(23, captured as k3.d_2, p2)
                }
                return lambda
            }
            5 -> {
                // Kind 5 reaches the else branch, which builds m.u_2 from 23, the captured k3.d_2
                // and p2; as with kind 4, the lambda is returned without being run.
                a0.p_2.z(p1)
                val lambda: Lambda<*> = when (kind) {
                    4 -> n.q_2(p3, captured as e3.b_2, null, 6)
                    else -> m.u_2(23, captured as k3.d_2, p2)
                }
                return lambda
            }
            6 -> {
                // p3 carries the changed flags that storeCardBody tests before deciding whether to
                // skip.
                storeCardBody(p1 as p.q_2, p2 as a0.o_2, (p3 as Number).toInt())
                return Unit
            }
            7 -> {
                storeCardBody(p1 as p.q_2, p2 as a0.o_2, (p3 as Number).toInt())
                return Unit
            }
            else -> {
                storeCardBody(p1 as p.q_2, p2 as a0.o_2, (p3 as Number).toInt())
                return Unit
            }
        }
    }
}
