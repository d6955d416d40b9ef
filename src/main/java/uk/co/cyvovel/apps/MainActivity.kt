package uk.co.cyvovel.apps

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

import app.store.install.InstallDecider

import ui.AppContent

import uk.co.cyvovel.apps.work.CatalogRefreshWorker

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Schedule the periodic catalogue refresh through JobScheduler. A job
        // with id 4101 that is already pending is left in place, so this runs
        // once across launches; any failure is only logged.
        runCatching {
            val js = applicationContext.getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE)
                as? android.app.job.JobScheduler
            if (js != null && js.allPendingJobs.none { it.id == 4101 }) {
                js.schedule(
                    android.app.job.JobInfo
                        .Builder(4101, android.content.ComponentName(applicationContext, CatalogRefreshWorker::class.java))
                        .setPeriodic(
                            InstallDecider.RETRY_TTL_MILLIS
                                .coerceAtLeast(android.app.job.JobInfo.getMinPeriodMillis()),
                        )
                        .setRequiredNetworkType(android.app.job.JobInfo.NETWORK_TYPE_ANY)
                        .build(),
                )
            }
        }.onFailure { android.util.Log.w("ExampleApps", "store: could not schedule 6h catalogue refresh: " + it.message) }
        // Published directly here, whether or not scheduling succeeded.
        CatalogRefreshWorker.publishCatalog(applicationContext)
        setContent {
            // Content gets the application context, so it holds no reference to this activity.
            AppContent(context = applicationContext)
        }
    }

    /**
     * Publishes the catalogue again when the activity returns to the
     * foreground.
     */
    override fun onResume() {
        super.onResume()
        // onResume also follows onCreate, so a fresh launch publishes twice.
        CatalogRefreshWorker.publishCatalog(applicationContext)
    }
}
