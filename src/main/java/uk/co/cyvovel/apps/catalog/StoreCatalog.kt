package uk.co.cyvovel.apps.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Serializable models of the store catalog. */
object StoreCatalog {

    /** Top-level catalog. [schema] and [catalogVersion] are required. */
    @Serializable
    data class Catalog(
        val schema: Int,
        val catalogVersion: Int,
        val publishedAt: String = "",
        val apps: List<Entry> = emptyList(),
        val notices: List<String> = emptyList(),
    )

    /** Store listing details shown for an app; every field is optional. */
    @Serializable
    data class Listing(
        val title: String = "",
        val summary: String = "",
        val category: String = "",
        val icon: String? = null,
        val screenshots: List<String> = emptyList(),
        val minSdk: Int = 26,
        val abis: List<String> = emptyList(),
        val requiresGms: Boolean = false,
        val permissions: List<String> = emptyList(),
        val privacyUrl: String = "",
        val changelog: String = "",
    )

    /** A single app entry of the catalog. */
    @Serializable
    data class Entry(
        @SerialName("package") val packageName: String,
        val versionCode: Int,
        val versionName: String = "",
        val apkUrl: String,
        val sha256: String,
        /** SHA-256 of the signer. */
        val signerSha256: String,
        val notes: String = "",
        val publishedAt: String = "",
        val sizeBytes: Long = 0,
        val installAllowed: Boolean = false,
        val listing: Listing? = null,
        val price: JsonElement? = null,
        val licence: JsonElement? = null,
        val publisher: JsonElement? = null,
    )
}
