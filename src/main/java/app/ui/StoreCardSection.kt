/*
 * Chooses between the summary and detail views of a store item by variant and forwards the same
 * open, install and remove callbacks to either.
 */
package app.ui

import androidx.compose.runtime.Composable
import app.model.StoreItem

internal class StoreCardSection(
    private val variant: Int,
    private val item: StoreItem,
    private val onOpen: () -> Unit,
    private val onInstall: () -> Unit,
    private val onRemove: () -> Unit
) {
    @Suppress("NOTHING_TO_INLINE")
    @Composable
    fun render() {
        // Only 0 gives the summary; any other value gives the details.
        when (variant) {
            0 -> ShowItemSummary(item, onOpen, onInstall, onRemove)
            else -> ShowItemDetails(item, onOpen, onInstall, onRemove)
        }
    }
}
