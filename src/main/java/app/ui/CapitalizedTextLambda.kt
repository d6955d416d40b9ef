package app.ui

import a0.o_2
import a0.u_2

/** Shows [text] as a label; variant 0 shows it as given, any other variant capitalizes its first letter. */
class CapitalizedTextLambda(val text: String, val variant: Int) : (o_2, Int) -> Unit {
    override fun invoke(composer: o_2, changed: Int) {
        // When the masked flags equal 2 and A() is true, N() is called and nothing is shown.
        if ((changed and 0xb) == 2) {
            val impl = composer as u_2
            if (impl.A()) {
                impl.N()
                return
            }
        }
        // uppercase() can yield several characters, so "ß…" starts "SS…". Empty text stays empty.
        val shown = if (variant == 0) text else text.replaceFirstChar { it.uppercase() }
        StoreComposables.showLabel(shown, null, 0L, 0L, null, composer, 0, 30)
    }
}
