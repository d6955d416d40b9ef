// Stand-in for androidx.activity.compose.setContent: keeps the content with the activity as
// LocalContext and LocalLifecycleOwner, for the activity's headless scene (or a test) to host.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * The library puts a ComposeView into the window and composes at once. This stub only stores the
 * lambda.
 */
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    this.content = {
        CompositionLocalProvider(LocalContext provides this, LocalLifecycleOwner provides this) { content() }
    }
}
