/*
 * Binds the store screen to CatalogRefreshWorker. It redraws from the worker's shared state flow
 * on each new value, and turns each button into an IO-dispatcher coroutine that fetches, installs
 * or prepares the tapped row's package. While the screen is shown, the DisposableEffect places
 * context in InstallConfirmations; it clears it on leave and runs again if context changes.
 */
package ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import app.store.ui2.UpdateScreen
import install.InstallConfirmations
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import uk.co.cyvovel.apps.work.CatalogRefreshWorker

/**
 * The store screen over the process-wide catalogue state. [context] runs the store's work; the
 * screen's own context (the activity) stays the one Compose provides.
 */
@Composable
fun AppContent(context: Context) {
    val state by CatalogRefreshWorker.stateHolder.collectAsState()
    // Jobs launched from this scope are cancelled when AppContent leaves the composition, so a
    // fetch or install started here stops with the screen.
    val scope = rememberCoroutineScope()
    // While the store is shown, Confirm install can raise Android's confirmation again.
    DisposableEffect(context) {
        InstallConfirmations.context = context
        onDispose { InstallConfirmations.context = null }
    }
    UpdateScreen(
        state = state,
        onCheckNow = { scope.launch(Dispatchers.IO) { CatalogRefreshWorker.fetchCatalog(context, force = true) } },
        onInstallOrUpdate = { row -> scope.launch(Dispatchers.IO) { CatalogRefreshWorker.startInstall(context, row.packageName) } },
        onConfirmInstall = { row -> scope.launch(Dispatchers.IO) { CatalogRefreshWorker.startPreparation(context, row.packageName) } },
    )
}
