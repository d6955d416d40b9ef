package app.overscroll

import androidx.compose.foundation.ScrollState
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class ScrollStateLambda(val state: ScrollState, val kind: Int) : Lambda<Any?>(0), Function0<Any?>
{
    override fun invoke(): Any
    {
        // Kinds 0 and 1 return a Float, 2 and above a Boolean; callers cast by kind.
        return when (kind)
        {
            0 -> state.value.toFloat()
            1 -> state.maxValue.toFloat()
            2 -> canScroll()
            3 -> canScroll()
            else -> canScroll()
        }
    }

    // Kind 2 checks that the value is above zero, every other kind that it is below the maximum
    fun canScroll(): Boolean = when (kind)
    {
        2 -> state.value > 0
        else -> state.value < state.maxValue
    }
}
