package app.catalog.parse

/** Package name and version code read from an APK. */
data class ApkIdentity(val packageName: String, val versionCode: Int)
