/*
 * Maps each entity to one encrypted JSON file under the app's files directory, and reads, writes,
 * lists and deletes those files. Subclasses supply subDirectory, the JSON parser and the id, and
 * may add a subkey that puts an entity in a nested type folder. A write goes from toJson through
 * encrypt to the file, and a read reverses that through parseFile. The public read and write
 * methods are synchronized on the store instance.
 */
package com.syvonix.lib.applet.store

import android.content.Context
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.utils.AppUtils
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.SdkCoreHolder
import com.google.gson.Gson
import java.io.File

/**
 * 自定义文件结构存储，读写方法都使用 synchronized 保证同步
 */
abstract class BaseFileStore<T>(private val context: Context) {

    /**
     * Built on first use, so the SDK version is read once per store, and every path below starts
     * here.
     */
    protected val root: String by lazy {
        "/${AppUtils.getSdkVersion()}/store"
    }

    protected val gson: Gson = gSon

    abstract val subDirectory: String

    abstract fun fromJson(content: String): T?

    abstract fun getId(entity: T): String

    open fun getSubKey(entity: T): String? {
        return null
    }

    @Synchronized
    open fun save(entity: T) {
        // For example, a PrivacySetting with appId "app1" lands at filesDir/<sdk
        // version>/store/privacysetting/app1.
        val file = getFile(getId(entity), getSubKey(entity))
        // writeText needs the parent folders to exist, so ensureFile creates them and an empty
        // file first.
        ensureFile(file)
        file.writeText(encrypt(toJson(entity)))
    }

    @Synchronized
    open fun load(id: String, type: String?): T? {
        return getFile(id, type).let {
            parseFile(it)
        }
    }

    @Synchronized
    open fun getById(id: String): T? {
        // An empty id would point at the subDirectory folder itself, which readText cannot read as
        // a file.
        if (id.isEmpty()) {
            return null
        }
        return getFile(id).let {
            parseFile(it)
        }
    }

    protected fun getFile(id: String, type: String? = null): File {
        val path = buildPath(id, type)
        return File(context.filesDir, "$root/$path")
    }

    private fun buildPath(id: String, type: String?): String {
        return if (type.isNullOrEmpty()) {
            "$subDirectory/$id"
        } else {
            "$subDirectory/$type/$id"
        }
    }

    protected fun ensureFile(file: File) {
        if (file.parentFile == null || !file.parentFile.exists()) {
            file.parentFile?.mkdirs()
        }
        if (!file.exists()) {
            file.createNewFile()
        }
    }

    /**
     * A missing file gives null instead of an exception, so an absent id reads as not found.
     */
    private fun parseFile(file: File): T? {
        if (!file.exists()) {
            return null
        }
        return fromJson(decrypt(file.readText()))
    }

    @Synchronized
    protected fun encrypt(data: String): String {
        return SdkCoreHolder.innerApi().encodeContentBySM(data)
    }

    @Synchronized
    protected fun decrypt(data: String): String {
        // 解密前确保内容带有 SM 前缀
        val s = if (!data.startsWith("__&SM&__")) "__&SM&__$data" else data
        return SdkCoreHolder.innerApi().decodeContentBySM(s)
    }

    open fun toJson(entity: T): String {
        return gson.toJson(entity)
    }

    @Synchronized
    open fun clearAll() {
        // Deletes the whole subDirectory tree, including every type subfolder.
        val dir = File(context.filesDir, "$root$subDirectory")
        if (dir.isDirectory) {
            FileUtils.delete(dir.absolutePath)
        }
    }

    @Synchronized
    open fun removeById(id: String) {
        // Walks every nested type folder and deletes each file whose name equals id, so all typed
        // copies of the entity are removed.
        val dir = File(context.filesDir, "$root$subDirectory")
        if (dir.isDirectory) {
            fun delete(file: File) {
                file.listFiles()?.forEach {
                    if (it.isDirectory) {
                        delete(it)
                    } else {
                        if (it.name == id) {
                            it.delete()
                        }
                    }
                }
            }
            delete(dir)
        }
    }

    @Synchronized
    open fun getAll(): List<T>? {
        val dir = File(context.filesDir, "$root$subDirectory")
        if (dir.isDirectory) {
            val list = mutableListOf<T>()
            fun parse(file: File) {
                file.listFiles()?.forEach {
                    if (it.isDirectory) {
                        parse(it)
                    } else {
                        // Files that fromJson turns into null are left out of the list.
                        parseFile(it)?.let { entity ->
                            list.add(entity)
                        }
                    }
                }
            }
            parse(dir)

            return list
        }
        // Null, not an empty list, means the folder was never created or has been cleared.
        return null
    }

}
