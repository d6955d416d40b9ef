package app.catalog

/**
 * Data class, so equality compares all seven fields, including both lists.
 */
data class UiState(
    val configured: Boolean,
    val catalogVersion: Int,
    val lastCheckedMs: Long,
    val checking: Boolean,
    val catalogError: String?,
    val notices: List<String>,
    val rows: List<CatalogRow>,
) {
    /** A verified catalogue has been accepted on this phone. */
    val hasCatalog: Boolean get() = catalogVersion > 0
}
