/*
 * Describes one catalog package: installed and available version names and codes, an optional
 * store entry, notes, the last failure text and a status from a closed set. Idle statuses are
 * objects, while the others carry text. CatalogErrorState.reasonFor keeps its reason visible
 * whenever any row holds one of those others.
 */
package app.catalog

import uk.co.cyvovel.apps.catalog.StoreCatalog

data class CatalogRow(
    val packageName: String,
    val label: String,
    val entry: StoreCatalog.Entry?,
    val installedVersionName: String?,
    val installedVersionCode: Int?,
    val availableVersionName: String?,
    val availableVersionCode: Int?,
    val notes: String,
    val status: Status,
    val lastFailure: String,
) {
    /**
     * Falls back to "tools" when the row has no entry or the entry's listing gives no category.
     */
    val category: String
        get() = entry?.listing?.category ?: "tools"

    fun withStatus(status: Status): CatalogRow {
        return copy(status = status)
    }

    /** A row's status; the parameterless ones are [IdleStatus]. */
    sealed class Status {
        object InstallReady : Status(), IdleStatus

        object UpdateReady : Status(), IdleStatus

        object UpToDate : Status(), IdleStatus

        object Allowed : Status(), IdleStatus

        object UnknownEntry : Status(), IdleStatus

        object NoEntry : Status(), IdleStatus

        data class AwaitingConfirmation(val problem: String?) : Status()

        data class NotCompatible(val reason: String) : Status()

        data class Problem(val reason: String) : Status()

        data class Working(val step: String) : Status()
    }
}

/** Marks the statuses of rows at rest: nothing is running or waiting for the user. */
interface IdleStatus
