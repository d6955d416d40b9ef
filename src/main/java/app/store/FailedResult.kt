package app.store

/** A failed catalog result with its [reason]. */
data class FailedResult(val reason: String) : CatalogResult()
