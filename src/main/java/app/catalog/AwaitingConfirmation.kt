package app.catalog

import app.core.CatalogResult

/**
 * As a Row status, this counts as non-idle, so CatalogErrorState.reasonFor keeps its reason shown.
 */
data class AwaitingConfirmation(val problem: String?) : CatalogResult()
