package app.catalog.parse

import android.content.pm.PackageManager
import android.content.pm.Signature

import java.io.File

/** Reads the signatures of a package archive, or null when they can't be read. */
class ArchiveSignatures(
    private val packageManager: PackageManager,
    private val apkFile: File,
    private val kind: Int,
) : () -> Array<Signature>? {
    /**
     * Any exception while reading the archive yields null, as does an archive the package manager
     * cannot parse.
     */
    override fun invoke(): Array<Signature>? =
        runCatching {
            packageManager.getPackageArchiveInfo(apkFile.absolutePath,
                PackageManager.GET_SIGNATURES)?.signatures
        }.getOrNull()
}
