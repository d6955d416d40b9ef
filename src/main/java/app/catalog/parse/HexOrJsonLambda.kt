/*
 * Does one of two jobs picked by kind: when kind is 0 it hex-formats a byte, and otherwise it
 * configures a JsonBuilder.
 */
package app.catalog.parse

import kotlinx.serialization.json.JsonBuilder

/** Byte-to-hex formatter and a [JsonBuilder] configuration hook. */
class HexOrJsonLambda(
    private val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? =
        when (kind) {
            // Truncates to a byte first, so 255 and -1 both give "ff".
            0 -> String.format("%02x", (value as Number).toByte())
            else -> {
                (value as JsonBuilder).ignoreUnknownKeys = true
                Unit
            }
        }

    companion object {
        val HEX_FORMATTER = HexOrJsonLambda(0)
        val JSON_CONFIG = HexOrJsonLambda(1)
    }
}
