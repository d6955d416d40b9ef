package app.overscroll

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class ScrollStateLambda(val state: q2_2, val kind: Int) : Lambda<Any?>(0), Function0<Any?>
{
    override fun invoke(): Any
    {
        // Kinds 0 and 1 return a Float, 2 and above a Boolean; callers cast by kind.
        return when (kind)
        {
            0 -> state.a.g().toFloat()
            1 -> state.d.g().toFloat()
            2 -> canScroll()
            3 -> canScroll()
            else -> canScroll()
        }
    }

    // Kind 2 checks that the value is above zero, every other kind that it is below the maximum
    fun canScroll(): Boolean = when (kind)
    {
        2 -> state.a.g() > 0
        else -> state.a.g() < state.d.g()
    }
}
