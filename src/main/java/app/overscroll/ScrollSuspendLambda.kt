package app.overscroll

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.MutableInteractionSource
import kotlinx.coroutines.CoroutineScope

class ScrollSuspendLambda(val interactionSource: MutableInteractionSource, val interaction: Interaction) : suspend (CoroutineScope) -> Unit
{
    override suspend fun invoke(scope: CoroutineScope)
    {
        // The coroutine scope is unused; only interaction is emitted to interactionSource.
        this.interactionSource.emit(this.interaction)
    }
}
