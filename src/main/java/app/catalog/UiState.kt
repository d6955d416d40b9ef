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
    val notices: List<Any>,
    val rows: List<Any>,
)
