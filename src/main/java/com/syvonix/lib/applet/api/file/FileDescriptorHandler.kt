/*
 * Keeps open RandomAccessFile objects under string descriptors and runs the descriptor events plus
 * stat and truncate by path. Each Sync entry strips "Sync" to reach the same case as the async one
 * and returns the JSON text; the async entry answers through the callback. open must come before
 * read, write, fstat, ftruncate and close on a descriptor, and close drops it from the table. All
 * path checks go through AppletFiles, and every error ends as a fail object from fsResult.
 */
package com.syvonix.lib.applet.api.file

import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Descriptor events over a table of open files, and `stat`/`truncate` by path.
 */
class FileDescriptorHandler(host: Host) {

    /**
     * Read, write and append rights are fixed at open from the flag and checked on each use.
     */
    private class Descriptor(val access: RandomAccessFile, val file: File, val readable: Boolean, val writable: Boolean, val append: Boolean)

    private val files = AppletFiles(host.activity, host)

    /**
     * A concurrent map, so descriptors can be added and removed from different threads.
     */
    private val descriptors = ConcurrentHashMap<String, Descriptor>()

    /**
     * Descriptors are "1", "2" and so on; a closed number is never handed out again.
     */
    private val nextFd = AtomicInteger(1)

    fun openSync(event: String, param: JSONObject) = sync(event, param)

    fun closeSync(event: String, param: JSONObject) = sync(event, param)

    fun statSync(event: String, param: JSONObject) = sync(event, param)

    fun fstatSync(event: String, param: JSONObject) = sync(event, param)

    fun truncateSync(event: String, param: JSONObject) = sync(event, param)

    fun ftruncateSync(event: String, param: JSONObject) = sync(event, param)

    fun writeSync(event: String, param: JSONObject) = sync(event, param)

    fun readSync(event: String, param: JSONObject) = sync(event, param)

    fun open(event: String, param: JSONObject, callback: ICallback) = async(event, param, callback)

    fun close(event: String, param: JSONObject, callback: ICallback) = async(event, param, callback)

    fun stat(event: String, param: JSONObject, callback: ICallback) = async(event, param, callback)

    fun fstat(event: String, param: JSONObject, callback: ICallback) = async(event, param, callback)

    fun truncate(event: String, param: JSONObject, callback: ICallback) = async(event, param, callback)

    fun ftruncate(event: String, param: JSONObject, callback: ICallback) = async(event, param, callback)

    fun write(event: String, param: JSONObject, callback: ICallback) = async(event, param, callback)

    fun read(event: String, param: JSONObject, callback: ICallback) = async(event, param, callback)

    /**
     * "openSync" runs the "open" case, and its answer reads "openSync:ok".
     */
    private fun sync(event: String, param: JSONObject) = fsResult(event) { run(event.removeSuffix("Sync"), param) }.toString()

    private fun async(event: String, param: JSONObject, callback: ICallback) = callback.answer(fsResult(event) { run(event, param) })

    /**
     * A missing or unknown fd is always "bad file descriptor".
     */
    private fun descriptor(param: JSONObject) = descriptors[param.optString("fd")] ?: fsError("bad file descriptor")

    private fun run(name: String, param: JSONObject): JSONObject? = when (name) {
        "open" -> {
            val path = param.optString("filePath")
            // The flag defaults to "r".
            val flag = param.optString("flag", "r")
            // Any flag other than "r", including "r+", counts as a write, so it is only allowed
            // under usr.
            val file = files.file("open", path, write = flag != "r")
            if (file.exists() && 'x' in flag) fsError("file already exists, open $path")
            if (file.isDirectory) fsError("illegal operation on a directory, open $path")
            // A missing file fails for every flag that starts with r. For other flags it can be
            // created only when its parent directory exists.
            if (!file.exists() && (flag.startsWith("r") || file.parentFile?.isDirectory != true)) fsError("no such file or directory, open $path")
            // Only plain "r" opens read-only; every other flag opens read-write, which creates a
            // missing file.
            val access = RandomAccessFile(file, if (flag == "r") "r" else "rw")
            // A flag starting with w truncates the file to empty.
            if (flag.startsWith("w")) access.setLength(0)
            val fd = nextFd.getAndIncrement().toString()
            // "r+" is readable and writable. "a" is writable and appends but is not readable. "w"
            // is writable only.
            descriptors[fd] = Descriptor(access, file, flag.startsWith("r") || '+' in flag, flag != "r", flag.startsWith("a"))
            JSONObject().put("fd", fd)
        }
        "close" -> null.also { (descriptors.remove(param.optString("fd")) ?: fsError("bad file descriptor")).access.close() }
        "fstat" -> JSONObject().put("stats", statsOf(descriptor(param).file))
        "stat" -> {
            val file = files.existing("stat", param.optString("path"))
            JSONObject().put("stats", if (param.optBoolean("recursive") && file.isDirectory) {
                // Keys are "/" plus the path relative to the directory, so the directory itself is
                // "/" and a child is "/name".
                JSONObject().apply { file.walkTopDown().forEach { put("/" + it.relativeTo(file).path, statsOf(it)) } }
            } else {
                statsOf(file)
            })
        }
        "truncate" -> null.also {
            // A fresh handle is opened and closed by use. A missing length truncates to 0.
            RandomAccessFile(files.existing("truncate", param.optString("filePath"), write = true), "rw").use { it.setLength(param.optLong("length")) }
        }
        "ftruncate" -> null.also {
            // Needs a writable descriptor; the length also defaults to 0.
            descriptor(param).takeIf { it.writable }?.access?.setLength(param.optLong("length")) ?: fsError("bad file descriptor")
        }
        "write" -> {
            val descriptor = descriptor(param).takeIf { it.writable } ?: fsError("bad file descriptor")
            val bytes = bytesOf(param)
            // With 10 bytes and offset 4, the length defaults to 6; a length of 20 is also cut to
            // 6.
            val offset = param.optInt("offset").coerceIn(0, bytes.size)
            val length = param.optInt("length", bytes.size - offset).coerceIn(0, bytes.size - offset)
            with(descriptor.access) {
                // Append mode always writes at the end and ignores position. Otherwise a given
                // position moves the pointer, and without one writing continues where the last
                // call stopped.
                if (descriptor.append) seek(length()) else if (param.has("position")) seek(param.optLong("position"))
                write(bytes, offset, length)
            }
            JSONObject().put("bytesWritten", length)
        }
        "read" -> {
            val access = (descriptor(param).takeIf { it.readable } ?: fsError("bad file descriptor")).access
            if (param.has("position")) access.seek(param.optLong("position"))
            // With no length, the rest of the file from the current pointer is read; a negative
            // length gives an empty buffer.
            val buffer = ByteArray(param.optInt("length", (access.length() - access.filePointer).toInt()).coerceAtLeast(0))
            // read returns -1 at end of file, which becomes 0 here.
            val read = access.read(buffer).coerceAtLeast(0)
            // The buffer is cut to the bytes read and always returned as an ArrayBuffer.
            JSONObject().put("bytesRead", read).putBytes("arrayBuffer", buffer.copyOf(read), null)
        }
        else -> fsError("not supported")
    }
}
