/*
 * Opens URLs as HTTP connections and formats each byte as two lowercase hex digits.
 */
package app.store

import java.net.HttpURLConnection
import java.net.URL

val urlOpener: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection }

val byteToHex: (Byte) -> String = { "%02x".format(it) }
