/*
 * Refreshes the catalogue through the worker's static refreshCatalog. The finally block reports
 * jobFinished with false when parameters are present, even if the refresh throws.
 */
package app.catalog

import android.app.job.JobParameters
import android.content.Context

import uk.co.cyvovel.apps.work.CatalogRefreshWorker

class CatalogRefreshJob(
    private val context: Context,
    private val parameters: JobParameters?,
    private val worker: CatalogRefreshWorker,
) {
    suspend fun run() {
        try {
            CatalogRefreshWorker.refreshCatalog(context)
        } finally {
            parameters?.let { worker.jobFinished(it, false) }
        }
    }
}
