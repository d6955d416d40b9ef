package app.overscroll

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.MutableInteractionSource
import kotlinx.coroutines.CoroutineScope

class ScrollSuspendLambda(val scrollState: MutableInteractionSource, val effect: Interaction) : suspend (CoroutineScope) -> Unit
{
    override suspend fun invoke(scope: CoroutineScope)
    {
        // The coroutine scope is unused; only effect is emitted to scrollState.
        this.scrollState.emit(this.effect)
    }
}
