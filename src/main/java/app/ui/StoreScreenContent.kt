/*
 * Renders the update screen from the store context and passes through the refresh, select and
 * dismiss handlers and the current message text.
 */
package app.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.common.MessageLambda
import app.model.StoreContext

internal class StoreScreenContent(
    private val state: StoreContext,
    private val onRefresh: () -> Unit,
    private val onSelect: (String) -> Unit,
    private val onDismiss: (String) -> Unit,
    private val messageState: MutableState<String>,
    private val context: Context
) {
    @Suppress("NOTHING_TO_INLINE")
    @Composable
    fun render() {
        // Reading messageState.value here makes this render recompose when the message changes;
        // edits flow back through a MessageLambda built with the same state.
        ShowUpdateScreen(
            state = state,
            onRefresh = onRefresh,
            onSelect = onSelect,
            onDismiss = onDismiss,
            message = messageState.value,
            onMessageChange = MessageLambda(26, context, messageState)
        )
    }
}
