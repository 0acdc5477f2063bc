package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.packages.archive.PackageArchive
import java.io.File

object ArchiveFileUtils {

    // Reads path from the archive of the package that holds it, kept in dir.
    fun readFile(host: Host, path: String, dir: String): ByteArray? {
        val pkg = host.finContext().packageManager.findPackage(path) ?: return null
        return PackageArchive.readEntry(
            PackageArchive.open(File(dir, pkg.name + StorageUtil.ARCHIVE_SUFFIX).path),
            path
        )
    }
}
