/*
 * An InstallResult case pairing a catalog entry with its APK file.
 */
package app.store

import java.io.File
import uk.co.cyvovel.apps.catalog.StoreCatalog

data class ReadyInstall(val entry: StoreCatalog.Entry, val apk: File) : InstallResult()
