/*
 * Shows a notice as stacked Text lines in a Compose column: variant 0 gives a failed-check title,
 * the message and a note, and any other variant gives a channel-notice title and the message.
 */
package app.store.ui2

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Store card content: a notice title followed by the captured message. */
class NoticeTextLambda(private val message: String, private val variant: Int) {
  @Composable
    fun ColumnScope.render() {
        // Only 0 picks the three-line failed-check layout; every other value, negative ones
        // included, gets the two-line channel layout, so variant 3 shows two texts.
        when (variant) {
            0 -> {
                Text(
                    "Last check failed", color = ErrorRed,
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
                Text(
                    message, color = Warning,
                    fontSize = 11.sp,
                )
                Text(
                    "The versions below are from the last update list this phone verified.",
                    color = Warning,
                    fontSize = 11.sp,
                )
            }
            else -> {
                Text("Channel notice", color = ErrorRed, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Text(message, color = Warning, fontSize = 11.sp)
            }
        }
    }

    @Composable
    operator fun ColumnScope.invoke() {
        // Both branches call render, so calling the instance inside a ColumnScope shows the same
        // texts, and the variant only matters inside render.
        when (variant) {
            0 -> render()
            else -> render()
        }
    }
}
