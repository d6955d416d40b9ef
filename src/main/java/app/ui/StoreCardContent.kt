/*
 * Draws the body of a store item card inside a Column and picks one of two layouts by variant.
 * Variant 0 is a compact row of title, summary and version labels beside the action buttons. Below
 * that row come notes that depend on the install state. Any other value gives a detailed block
 * with the package name, download size and hash above the actions.
 */
package app.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.model.InstallState
import app.model.StoreItem
import java.util.Locale

internal class StoreCardContent(
    private val variant: Int,
    private val item: StoreItem,
    private val context: Context,
    private val onInstall: () -> Unit,
    private val onRemove: () -> Unit
) {
    @Suppress("NOTHING_TO_INLINE")
    @Composable
    fun ColumnScope.render() {
        // Only 0 selects the compact layout; every other value, negatives included, falls to the
        // detailed one.
        when (variant) {
            0 -> {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Label(item.title, color = colorLight, size = 14.sp, weight = FontWeight.SemiBold)
                        val entry = item.entry
                        // A missing entry or listing gives an empty summary, which the blank check
                        // below hides.
                        val listingText = entry?.listing?.summary ?: ""
                        if (!listingText.isBlank()) {
                            Label(listingText, color = colorMuted, size = 11.sp)
                        }
                        Label(item.installedLabel(), color = colorMuted, size = 11.sp)
                        // When availableLabel returns null, no availability line is drawn.
                        item.availableLabel()?.let { Label(it, color = colorSuccess, size = 11.sp) }
                    }
                    Spacer(Modifier.width(8.dp))
                    ShowItemActions(item, context, onInstall, onRemove)
                }
                val whatsNew = item.whatsNew
                // Release notes appear only while an update is offered or pending and the text has
                // non-whitespace content.
                if ((item.state is InstallState.UpdateAvailable || item.state is InstallState.Pending) && !whatsNew.isBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Label("What's new", color = colorLight, size = 11.sp, weight = FontWeight.SemiBold)
                    Label(whatsNew, color = colorMuted, size = 11.sp)
                }
                // Each state block below is a separate safe cast and draws only when state is of
                // that type; the confirm note's extra message is optional.
                val confirm = item.state as? InstallState.Confirm
                if (confirm != null) {
                    Spacer(Modifier.height(4.dp))
                    Label("Android needs your confirmation to finish this install. Tap Confirm install.", color = colorMuted, size = 11.sp)
                    confirm.message?.let { Label(it, color = colorWarning, size = 11.sp) }
                }
                val failed = item.state as? InstallState.Failed
                if (failed != null) {
                    Spacer(Modifier.height(4.dp))
                    Label(failed.message, color = colorWarning, size = 11.sp)
                }
                val refused = item.state as? InstallState.Refused
                if (refused != null) {
                    Spacer(Modifier.height(4.dp))
                    Label(refused.message, color = colorRefused, size = 11.sp)
                }
                val lastProblem = item.lastProblem
                // The last problem is hidden while the state is Refused; in every other state it
                // can show alongside the state notes.
                if (lastProblem.isNotBlank() && item.state !is InstallState.Refused) {
                    Label("Last problem: $lastProblem", color = colorNotice, size = 10.sp)
                }
            }
            else -> {
                Label(item.title, color = colorLight, size = 16.sp, weight = FontWeight.Bold)
                Label("Package: ${item.packageName}", color = colorNotice, size = 11.sp)
                Label(item.installedLabel(), color = colorMuted, size = 12.sp)
                item.availableLabel()?.let { Label(it, color = colorSuccess, size = 12.sp) }
                val entry = item.entry
                if (entry != null) {
                    // Bytes become megabytes by dividing by 1048576, e.g. 3145728 gives "3.00".
                    // Locale.UK fixes a dot as the decimal separator, and only the first 16 hash
                    // characters are shown.
                    Label("Download size: ${String.format(Locale.UK, "%.2f", entry.size / 1048576.0)} MB · SHA-256 ${entry.sha256.take(16)}…", color = colorNotice, size = 11.sp)
                }
                Spacer(Modifier.height(6.dp))
                ShowItemActions(item, context, onInstall, onRemove)
            }
        }
    }
}
