package uk.co.cyvovel.apps.work

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import app.catalog.CatalogErrorState
import app.catalog.CatalogRefreshJob
import app.catalog.StoreManager
import app.catalog.UiState
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * [JobService] that refreshes the store catalog in the background.
 */
class CatalogRefreshWorker : JobService() {
    /**
     * SupervisorJob keeps one failed refresh from cancelling the scope, so later starts can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var refreshJob: Job? = null

    override fun onStartJob(params: JobParameters?): Boolean {
        val context = applicationContext
        // Only one refresh runs at a time; a new start replaces the old one.
        refreshJob?.cancel()
        refreshJob = scope.launch {
            runRefresh(context, params)
        }
        // true tells the scheduler the work continues on the coroutine; jobFinished ends it.
        return true
    }

    /** Runs one background refresh; the job finishes when it ends, however it ends. */
    private suspend fun runRefresh(context: Context, params: JobParameters?) =
        CatalogRefreshJob(context, params, this).run()

    override fun onStopJob(params: JobParameters?): Boolean {
        refreshJob?.cancel()
        refreshJob = null
        // true asks the scheduler to reschedule the stopped job.
        return true
    }

    /**
     * Held per process and shared by every job instance; lost when the process dies.
     */
    companion object : StoreManager() {
        // ── In-memory process state ───────────────────────────────────────

        internal val mutableState: MutableStateFlow<UiState> =
            MutableStateFlow(UiState(false, 0, 0L, false, null, emptyList(), emptyList()))

        /** Read-only view of the catalog state. */
        val stateHolder: StateFlow<UiState> = mutableState.asStateFlow()

        @Volatile
        var catalogErrorState: CatalogErrorState =
            CatalogErrorState()

        /**
         * Single calls are synchronized, but iterating the set needs a manual
         * synchronized(runningPackages) block.
         */
        val runningPackages: MutableSet<String> =
            Collections.synchronizedSet(mutableSetOf<String>())

        /** Stages a package again when its confirmation has to be prepared anew. */
        val restageInstall: suspend (Context, String) -> Unit = { context, packageName -> stageInstall(context, packageName) }
    }
}
