package app.catalog.parse

/** A catalogue card that only links to Google Play. */
data class PlayOnlyCard(
    val pkg: String,
    val title: String,
    val summary: String,
    val category: String,
    val playUrl: String,
)
