package app.store

/** The outcome of a catalogue fetch: [OkResult] or [FailedResult]. */
sealed class CatalogResult
