/*
 * Accepts only regular files whose names start with pharoah-, the prefix, and a dash.
 */
package install

import java.io.File
import java.io.FileFilter

class PackageFileFilter(private val prefix: String) : FileFilter
{
	override fun accept(file: File) = file.isFile && file.name.startsWith("pharoah-$prefix-")
}
