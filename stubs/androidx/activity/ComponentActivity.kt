// Stand-in for androidx.activity.ComponentActivity (an AAR that no reachable registry serves):
// an Activity that is a LifecycleOwner, moved through its events by the Activity callbacks.
// Its scene runs effects, recompositions and its delayed UI callbacks on the main looper, as Android does.
package androidx.activity

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import kotlinx.coroutines.CoroutineDispatcher
import java.awt.AWTEvent
import java.awt.EventQueue
import java.awt.Toolkit
import java.awt.event.InvocationEvent
import kotlin.coroutines.CoroutineContext

/**
 * The library's ComponentActivity is also a ViewModelStoreOwner and SavedStateRegistryOwner with
 * an OnBackPressedDispatcher. This stub is only a LifecycleOwner, and its content and composeScene
 * members have no counterpart in the library.
 */
open class ComponentActivity : Activity(), LifecycleOwner {
    private val registry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = registry

    /** What [androidx.activity.compose.setContent] was given, with the activity's CompositionLocals. */
    var content: (@Composable () -> Unit)? = null

    /** A headless scene hosting [content], made on first use: it renders frames and takes pointer events. */
    val composeScene: ImageComposeScene get() = scene.value
    private val scene = lazy {
        Toolkit.getDefaultToolkit().systemEventQueue.push(MainLooperEventQueue())
        ImageComposeScene(480, 1000, Density(1f), MainLooperDispatcher(), content = content ?: {})
    }

    /** Always posts to the main looper, as Android's main dispatcher does. */
    private class MainLooperDispatcher : CoroutineDispatcher() {
        private val handler = Handler(Looper.getMainLooper())
        override fun dispatch(context: CoroutineContext, block: Runnable) { handler.post(block) }
    }

    /** Hands the AWT invocations that Compose posts (its delayed UI callbacks) on to the main looper. */
    private class MainLooperEventQueue : EventQueue() {
        private val handler = Handler(Looper.getMainLooper())
        override fun dispatchEvent(event: AWTEvent) {
            if (event is InvocationEvent) handler.post { event.dispatch() } else super.dispatchEvent(event)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        if (scene.isInitialized()) scene.value.close()
        super.onDestroy()
    }
}
