package app.store

import java.io.File
import java.io.FileFilter

/** Matches regular files whose names start with [prefix] but are not in [keep]. */
class StaleFileFilter(
    private val prefix: String,
    private val keep: Set<String>,
) : FileFilter {
    /**
     * Directories never match, even if their names start with the prefix.
     */
    override fun accept(file: File): Boolean =
        file.isFile && file.name.startsWith(prefix) && file.name !in keep
}
