package app.catalog

import app.core.CatalogResult
import uk.co.cyvovel.apps.catalog.StoreCatalog

data class Row(
    val pkg: String,
    val label: String,
    val entry: StoreCatalog.Entry?,
    val installedVersionName: String?,
    val installedVersionCode: Int?,
    val availableVersionName: String?,
    val availableVersionCode: Int?,
    val notes: String,
    val status: CatalogResult,
    val lastFailure: String,
) {
    /**
     * Falls back to "tools" when the entry, its listing or its category is null.
     */
    val category: String
        get() = entry?.listing?.category ?: "tools"

    companion object {
        fun withStatus(row: Row, status: CatalogResult): Row {
            // All other fields are copied unchanged.
            return row.copy(status = status)
        }
    }
}
