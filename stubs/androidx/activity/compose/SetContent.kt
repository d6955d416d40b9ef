// Stand-in for androidx.activity.compose.setContent: hosts the content in Compose's headless
// ImageComposeScene, with the activity as LocalContext and LocalLifecycleOwner, so that a run can
// render the screen to an image and deliver taps.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.LocalLifecycleOwner

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    composeScene?.close()
    composeScene = ImageComposeScene(480, 1000, Density(1f)) {
        CompositionLocalProvider(LocalContext provides this, LocalLifecycleOwner provides this) { content() }
    }
}
