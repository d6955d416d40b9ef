package app.catalog.parse

/** Package name and version code read from an APK. */
data class ApkIdentity(val pkg: String, val versionCode: Int)
