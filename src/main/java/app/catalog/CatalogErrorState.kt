package app.catalog

data class CatalogErrorState(val reason: String? = null, val awaitingFreshSuccess: Boolean = false) {

    // The reason is hidden only when rows exist and every one of them has an IdleStatus status.
    fun reasonFor(rows: List<CatalogRow>): String? {
        // A null or blank reason is never shown.
        if (reason.isNullOrBlank()) return null
        // While a fresh success is awaited, or when there are no rows, any non-blank reason is
        // shown.
        if (awaitingFreshSuccess || rows.isEmpty()) return reason
        val hasNonIdleRow: Boolean = rows.any { it.status !is IdleStatus }
        return if (hasNonIdleRow) reason else null
    }
}
