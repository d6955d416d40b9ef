/*
 * Captures a UI state and three callbacks so that UpdateScreen can be drawn later from
 * composition, either by calling the instance itself or through render. The callbacks take Any?
 * and are passed to UpdateScreen unchanged. Both entry points are @Composable, so they must be
 * called from inside a composition.
 */
package app.store.ui2

import androidx.compose.runtime.Composable
import app.catalog.UiState

/** Composable invoker: invoking it is calling UpdateScreen with the captured state. */
class UpdateScreenLambda(
    private val state: UiState,
    private val onCheckNow: () -> Unit,
    private val onInstallOrUpdate: (Any?) -> Unit,
    private val onConfirmInstall: (Any?) -> Unit,
    private val flags: Int,
    private val variant: Int,
) {
  @Composable
    fun render() {
        // Both branches make the identical UpdateScreen call, so variant never changes what is
        // shown.
        when (variant) {
            0 -> UpdateScreen(state = state, onCheckNow = onCheckNow, onInstallOrUpdate = onInstallOrUpdate, onConfirmInstall = onConfirmInstall)
            else -> UpdateScreen(state = state, onCheckNow = onCheckNow, onInstallOrUpdate = onInstallOrUpdate, onConfirmInstall = onConfirmInstall)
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
