package com.syvonix.lib.applet.packages.archive

import java.io.File
import java.util.zip.ZipFile

// Packages of the applets in archivedAppIds stay zipped; their files are read from the archive.
object PackageArchive {

    val archivedAppIds: MutableSet<String> = HashSet()

    fun isArchived(appId: String?): Boolean = appId in archivedAppIds

    fun open(path: String): ZipFile? = File(path).takeIf { it.isFile }?.let { ZipFile(it) }

    // Closes the archive.
    fun readEntry(archive: ZipFile?, entry: String): ByteArray? = archive?.use { zip ->
        zip.getEntry(entry)?.let { e -> zip.getInputStream(e).use { it.readBytes() } }
    }
}
