package app.catalog.parse

/** The outcome of verifying a signed catalogue: [Valid] or [Rejected]. */
sealed class CatalogResult
