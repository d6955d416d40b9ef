package app.store.ui2

import androidx.compose.runtime.Composable
import app.catalog.UiState

/** Composable invoker: invoking it is calling UpdateScreen with the captured state. */
class SettingsSectionLambda(
    private val owner: UiState,
    private val header: () -> Unit,
    private val onSelect: (Any?) -> Unit,
    private val onDismiss: (Any?) -> Unit,
    private val flags: Int,
    private val variant: Int,
) {
  @Composable
    fun render() {
        // Both branches make the identical UpdateScreen call, so variant never changes what is
        // shown.
        when (variant) {
            0 -> UpdateScreen(state = owner, onCheckNow = header, onInstallOrUpdate = onSelect, onConfirmInstall = onDismiss)
            else -> UpdateScreen(state = owner, onCheckNow = header, onInstallOrUpdate = onSelect, onConfirmInstall = onDismiss)
        }
    }

    @Composable
    operator fun invoke() {
        // invoke only delegates to render, so both entry points draw the same screen.
        when (variant) {
            0 -> render()
            else -> render()
        }
    }
}
