/*
 * Supplies two composable lambdas for a search field: a placeholder text and a back-arrow icon.
 * The icon lambda builds its vector on first draw, stores it in the shared g2_2.h slot and reuses
 * that value on later draws, so the build work runs once unless something else clears that slot.
 * Both lambdas skip drawing when the changed flags and the composer allow it.
 */
package app.store.ui2

import a0.g2_2
import a0.o_2
import a0.u_2
import s0.i0_2
import s0.q_2
import w0.c_2
import w0.d_2
import w0.g_2
import w0.h_2
import w0.i_2
import w0.j_2
import w0.k_2
import w0.l_2
import w0.s_2
import w0.t_2
import w0.w
import y.b0_2
import y.x1_2

/** search field placeholder text */
internal val SearchFieldPlaceholder: (o_2, Int) -> Unit = { composer, changed ->
    // Skip when nothing changed and the composer allows skipping.
    if ((changed and 0xb) == 2 && (composer as u_2).A()) {
        (composer as u_2).N()
    } else {
        x1_2.b("Search apps by name, summary or package", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
    }
}

/** Back arrow icon; its image vector is built once and then cached in g2_2.h. */
internal val SearchFieldLeadingIcon: (o_2, Int) -> Unit = { composer, changed ->
    if ((changed and 0xb) == 2 && (composer as u_2).A()) {
        (composer as u_2).N()
    } else {
        // Reads the shared cache first; a non-null value bypasses the whole build below.
        var local_imageVector = g2_2.h
        if (local_imageVector == null) {
            val tintColor = q_2.f
            // The groups list acts as a stack of open groups; only the root is pushed here, so the
            // folding loop further down does not run.
            val groups = ArrayList<c_2>()
            val rootGroup = c_2()
            rootGroup.a = ""
            rootGroup.b = 0.0f
            rootGroup.c = 0.0f
            rootGroup.d = 0.0f
            rootGroup.e = 1.0f
            rootGroup.f = 1.0f
            rootGroup.g = 0.0f
            rootGroup.h = 0.0f
            rootGroup.i = t_2.a
            rootGroup.j = ArrayList()
            groups.add(rootGroup)
            // The path is filled with this color, while tintColor is handed separately to the
            // finished vector.
            val fill = i0_2(q_2.b)
            // The path commands trace the arrow shape and end by closing the path.
            val pathNodes = arrayListOf(
                j_2(),
                h_2(7.83f),
                k_2(5.59f, -5.59f),
                i_2(12.0f, 4.0f),
                k_2(-8.0f, 8.0f),
                k_2(8.0f, 8.0f),
                k_2(1.41f, -1.41f),
                i_2(7.83f, 13.0f),
                h_2(20.0f),
                l_2(),
                g_2.a
            )
            // The builder is never consumed here, so these checks always pass.
            val consumed = false
            check(!consumed) { "ImageVector.Builder is single use, create a new instance to create a new ImageVector" }
            // Adds the path to the innermost open group, which here is the root.
            groups[groups.size - 1].j.add(w("", pathNodes, 0, fill, 1.0f, null, 1.0f, 1.0f, 0, 2, 1.0f, 0.0f, 1.0f, 0.0f))
            check(!consumed) { "ImageVector.Builder is single use, create a new instance to create a new ImageVector" }
            // Fold any nested groups into their parents.
            while (groups.size > 1) {
                check(!consumed) { "ImageVector.Builder is single use, create a new instance to create a new ImageVector" }
                val child = groups.removeAt(groups.size - 1)
                groups[groups.size - 1].j.add(s_2(child.a, child.b, child.c, child.d, child.e, child.f, child.g, child.h, child.i, child.j))
            }
            val root = s_2(rootGroup.a, rootGroup.b, rootGroup.c, rootGroup.d, rootGroup.e, rootGroup.f, rootGroup.g, rootGroup.h, rootGroup.i, rootGroup.j)
            // The new vector is named and given 24-unit sizes; storing it in g2_2.h next lets
            // later draws reuse it.
            local_imageVector = d_2("AutoMirrored.Filled.ArrowBack", 24.0f, 24.0f, 24.0f, 24.0f, root, tintColor, 5, true)
            g2_2.h = local_imageVector
        }
        // The "Back" string is passed alongside the vector with the brand green color.
        b0_2.b(local_imageVector, "Back", null, StoreBrandGreen, composer, 3120, 4)
    }
}
