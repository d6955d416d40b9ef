package app.catalog.parse

import result.CatalogResult

/**
 * Catalogue result carrying the reason it was refused.
 */
data class Rejected(val reason: String) : CatalogResult()
