package app.catalog.parse

/** What we observed about an installed package (installer is null when unknown). */
data class InstalledApp(
    val packageName: String,
    val versionCode: Int,
    val versionName: String,
    val signerSha256: Set<String>,
    val installerPackageName: String?,
)
