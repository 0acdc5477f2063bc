// Stand-in for the applet store server, which can't be had: serves applets, packages, frameworks and
// group certificates from a data folder over the store protocol (signed requests, SM4-encrypted replies),
// and places (poi.json: name, address, latitude, longitude) by keyword, nearest first, a page at a time.
package com.syvonix.storeserver

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.bouncycastle.jce.provider.BouncyCastleProvider
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class AppletStoreServer(private val root: File, private val sdkSecret: String, port: Int = 0) : Closeable {

    private class Failure(val status: Int, val errcode: String, message: String) : Exception(message)

    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

    private class Record(val app: JsonObject, val hashcode: String)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val reported = mutableListOf<JsonObject>()
    private val pending = mutableMapOf<String, ByteArray>()
    private val stored = mutableMapOf<String, ByteArray>()
    private val feedback = mutableListOf<JsonObject>()
    private var sliceCalls = 0

    /** When false the sliced upload endpoint answers 404, as an older store does. */
    @Volatile var sliceUpload = true
    val files: Map<String, ByteArray> get() = synchronized(stored) { stored.toMap() }
    val feedbacks: List<JsonObject> get() = synchronized(feedback) { feedback.toList() }
    val sliceRequests: Int get() = synchronized(stored) { sliceCalls }

    val url: String get() = "http://127.0.0.1:${server.address.port}"
    val events: List<JsonObject> get() = synchronized(reported) { reported.toList() }

    fun start(): AppletStoreServer {
        server.createContext("/") { answer(it) }
        server.start()
        return this
    }

    override fun close() = server.stop(0)

    private fun answer(ex: HttpExchange) {
        try {
            val reply = try {
                route(ex)
            } catch (f: Failure) {
                envelope(JsonNull.INSTANCE, null, f.errcode, f.message.orEmpty(), f.status)
            } catch (e: Exception) {
                envelope(JsonNull.INSTANCE, null, "SERVER_ERROR", e.toString(), 500)
            }
            ex.responseHeaders.set("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            ex.responseBody.write(reply.body)
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange): Reply {
        val key = ex.requestMethod + " " + ex.requestURI.path
        val text by lazy { ex.requestBody.readBytes().toString(Charsets.UTF_8) }
        val o by lazy {
            try {
                JsonParser.parseString(text).asJsonObject
            } catch (e: RuntimeException) {
                throw Failure(400, "BAD_REQUEST", "body is not a JSON object")
            }
        }
        fun on(pattern: String) = Regex(pattern).matchEntire(key)?.groupValues

        on("POST /runtime/applet/info(/encrypted)?")?.let { m ->
            val id = o.need("codeId")
            val type = o.need("appType")
            verify(o, "apiServer=${o.need("apiServer")}&appType=$type&codeId=$id")
            val record = records(id).lastOrNull { (it.app.opt("appletType") ?: "release") == type } ?: notFound(id)
            return app(ex, record, o.opt("uuid"), m[1].isNotEmpty())
        }
        on("GET /runtime/applet/([^/]+)/version/([^/]+)")?.let { m ->
            return app(ex, record(m[1], sequence(m[2])), null, false)
        }
        on("POST /runtime/applet/version/encrypted")?.let {
            val id = o.need("appletId")
            val version = o.need("version")
            verify(o, "appletId=$id&version=$version&userId=${o.opt("userId").orEmpty()}")
            return app(ex, record(id, sequence(version)), o.opt("uuid"), true)
        }
        on("POST /runtime/applet/gray(/encrypted)?")?.let { m ->
            val id = o.need("appletId")
            val extras = o.get("extras")?.takeIf { it.isJsonArray }?.asJsonArray ?: throw missing("extras")
            verify(o, "appletId=$id" + if (o.opt("signVersion") == "2") "&extras=" + raw(text, "extras") else "")
            val record = records(id).filter { (it.app.opt("appletType") ?: "release") == "release" }
                .lastOrNull { it.app.opt("inGrayRelease") != "true" || matchesGray(extras, it.app) } ?: notFound(id)
            return app(ex, record, o.opt("uuid"), m[1].isNotEmpty())
        }
        on("GET /runtime/applet/([^/]+)/([^/]+)/package\\.zip")?.let { m ->
            return zip(File(root, "applets/${m[1]}/${m[2]}/package.zip"), "${m[1]}/${m[2]}/package.zip")
        }
        on("GET /runtime/framework")?.let {
            val version = File(root, "framework").list().orEmpty().filter { it.endsWith(".zip") }
                .map { it.removeSuffix(".zip") }.maxWithOrNull(byVersion)
                ?: throw Failure(404, "FRAMEWORK_NOT_FOUND", "no framework in the store")
            return envelope(JsonObject().apply {
                addProperty("version", version)
                addProperty("url", "runtime/framework/$version.zip")
            })
        }
        on("GET /runtime/framework/(.+)\\.zip")?.let { m ->
            return zip(File(root, "framework/${m[1]}.zip"), "framework ${m[1]}")
        }
        on("GET /runtime/group/([^/]+)/crts")?.let { m ->
            val file = File(root, "groups/${m[1]}.json")
            if (!file.isFile) throw Failure(404, "GROUP_NOT_FOUND", "group not found: ${m[1]}")
            return envelope(JsonParser.parseString(file.readText()))
        }
        on("POST /runtime/event/report")?.let {
            o.need("event")
            synchronized(reported) { reported.add(o) }
            return envelope(JsonNull.INSTANCE)
        }
        on("POST /runtime/netdisk/upload")?.let {
            if (!sliceUpload) throw Failure(404, "NOT_FOUND", "no such endpoint: $key")
            val q = ex.requestURI.rawQuery.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
            val originId = q["originId"] ?: throw missing("originId")
            val index = q["index"]?.toIntOrNull() ?: throw missing("index")
            val count = q["sliceCount"]?.toIntOrNull() ?: throw missing("sliceCount")
            val part = multipart(ex)["file"] ?: throw missing("file")
            val id = synchronized(stored) {
                sliceCalls++
                val bytes = (if (index == 1) ByteArray(0) else pending[originId] ?: throw missing("slice ${index - 1}")) + part
                if (index < count) null.also { pending[originId] = bytes } else newId().also { pending.remove(originId); stored[it] = bytes }
            }
            return envelope(JsonObject().apply {
                addProperty("originId", originId)
                addProperty("path", id?.let { "netdisk/$it" } ?: "")
            })
        }
        on("POST /runtime/netdisk/upload/legacy")?.let {
            val part = multipart(ex)["uploadFile"] ?: throw missing("uploadFile")
            val id = synchronized(stored) { newId().also { stored[it] = part } }
            return envelope(JsonObject().apply {
                addProperty("netdiskID", id)
                addProperty("resourceID", id)
            })
        }
        on("POST /runtime/feedback")?.let {
            if (o.need("appId").isEmpty()) throw missing("appId")
            if (o.need("content").isBlank()) throw missing("content")
            synchronized(feedback) { feedback.add(o) }
            return envelope(JsonNull.INSTANCE)
        }
        on("POST /runtime/short-link")?.let {
            val long = o.need("url")
            if (!long.startsWith("http")) throw missing("url")
            val id = synchronized(stored) { newId().take(8).also { stored["s/$it"] = long.toByteArray() } }
            return envelope(com.google.gson.JsonPrimitive("$url/s/$id"))
        }
        on("GET /runtime/poi")?.let {
            val q = ex.requestURI.rawQuery.orEmpty().split('&').associate {
                it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val keyword = q["keyword"].orEmpty()
            val lat = q["latitude"]?.toDoubleOrNull() ?: throw missing("latitude")
            val lng = q["longitude"]?.toDoubleOrNull() ?: throw missing("longitude")
            val page = q["page"]?.toIntOrNull()?.takeIf { it > 0 } ?: 1
            val size = q["pageSize"]?.toIntOrNull()?.takeIf { it > 0 } ?: 20
            val file = File(root, "poi.json")
            val places = if (file.isFile) JsonParser.parseString(file.readText()).asJsonArray.map { it.asJsonObject } else emptyList()
            val found = places.filter { p -> keyword.isEmpty() || listOf("name", "address").any { p.opt(it)?.contains(keyword, true) == true } }
                .sortedBy { p -> (p.get("latitude").asDouble - lat).let { it * it } + (p.get("longitude").asDouble - lng).let { it * it } }
            return envelope(JsonArray().apply { found.drop((page - 1) * size).take(size).forEach { add(it) } })
        }
        throw Failure(404, "NOT_FOUND", "no such endpoint: $key")
    }

    private fun newId() = java.util.UUID.randomUUID().toString().replace("-", "").take(24)

    /** The named parts of a multipart/form-data body. */
    private fun multipart(ex: HttpExchange): Map<String, ByteArray> {
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
            ?.takeIf { it.isNotEmpty() } ?: throw Failure(400, "BAD_REQUEST", "not a multipart body")
        val body = ex.requestBody.readBytes().toString(Charsets.ISO_8859_1)
        return body.split("--$boundary").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }.toMap()
    }

    private fun verify(o: JsonObject, content: String) {
        val sign = o.opt("sign").orEmpty()
        val plain = content + "&timestamp=" + o.opt("timestamp").orEmpty() + "&uuid=" + o.opt("uuid").orEmpty() +
            "&secret=" + sdkSecret
        if (hex(digest(if (sign.length == 64) "SHA-256" else "MD5", plain.toByteArray())) != sign) {
            throw Failure(401, "SIGN_INVALID", "sign invalid")
        }
    }

    private fun app(ex: HttpExchange, record: Record, uuid: String?, encrypted: Boolean): Reply {
        if (ex.requestHeaders.getFirst("X-Hashcode") == record.hashcode) return envelope(JsonNull.INSTANCE, record.hashcode)
        if (!encrypted) return envelope(record.app, record.hashcode)
        val plain = JsonObject().apply {
            addProperty("uuid", uuid)
            add("data", record.app)
        }
        val cipher = Cipher.getInstance("SM4/ECB/PKCS5Padding", bc)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(digest("MD5", sdkSecret.toByteArray()), "SM4"))
        val info = Base64.getEncoder().encodeToString(cipher.doFinal(plain.toString().toByteArray()))
        return envelope(JsonObject().apply { addProperty("encryptInfo", info) }, record.hashcode)
    }

    private fun records(id: String): List<Record> {
        val sequences = File(root, "applets/$id").list()?.mapNotNull { it.toIntOrNull() } ?: notFound(id)
        return sequences.sorted().filter { File(root, "applets/$id/$it/app.json").isFile }.map { record(id, it) }
    }

    private fun record(id: String, sequence: Int): Record {
        val dir = File(root, "applets/$id/$sequence")
        if (!File(dir, "app.json").isFile) {
            if (!dir.parentFile.isDirectory) notFound(id)
            throw Failure(404, "VERSION_NOT_FOUND", "version not found: $id/$sequence")
        }
        val bytes = File(dir, "app.json").readBytes()
        val app = JsonParser.parseString(bytes.toString(Charsets.UTF_8)).asJsonObject
        if (app.opt("id") == null) app.addProperty("id", id)
        if (app.opt("sequence") == null) app.addProperty("sequence", sequence)
        val zip = File(dir, "package.zip")
        if (app.opt("fileMd5") == null && zip.isFile) app.addProperty("fileMd5", hex(digest("MD5", zip.readBytes())))
        return Record(app, hex(digest("MD5", app.toString().toByteArray())))
    }

    private fun matchesGray(extras: JsonArray, app: JsonObject): Boolean {
        val rules = app.get("grayRules")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        return extras.all { e ->
            val pair = e.takeIf { it.isJsonObject }?.asJsonObject ?: throw missing("extras key/value")
            rules.opt(pair.need("key"))?.let { it == pair.opt("value") } == true
        }
    }

    private fun zip(file: File, what: String): Reply {
        if (!file.isFile) throw Failure(404, "FILE_NOT_FOUND", "file not found: $what")
        return Reply(200, file.readBytes(), "application/zip")
    }

    private fun envelope(data: JsonElement, hashcode: String? = null, errcode: String = "", error: String = "", status: Int = 200) =
        Reply(status, JsonObject().apply {
            add("data", data)
            addProperty("hashcode", hashcode)
            addProperty("errcode", errcode)
            addProperty("error", error)
        }.toString().toByteArray())

    private fun notFound(id: String): Nothing = throw Failure(404, "APPLET_NOT_FOUND", "applet not found: $id")

    private fun missing(name: String) = Failure(400, "BAD_REQUEST", "missing or bad field: $name")

    private fun sequence(text: String) = text.toIntOrNull() ?: throw Failure(400, "BAD_REQUEST", "bad sequence: $text")

    private fun JsonObject.opt(name: String): String? =
        get(name)?.takeUnless { it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }

    private fun JsonObject.need(name: String): String = opt(name) ?: throw missing(name)

    /** The value of a top-level [key] exactly as it appears in the JSON [body]. */
    private fun raw(body: String, key: String): String {
        var i = Regex("\"" + key + "\"\\s*:\\s*").find(body)?.range?.last?.plus(1) ?: throw missing(key)
        val start = i
        var depth = 0
        var inString = false
        while (i < body.length) {
            val c = body[i]
            if (inString) {
                if (c == '\\') i++ else if (c == '"') inString = false
            } else when (c) {
                '"' -> inString = true
                '[', '{' -> depth++
                ']', '}' -> if (--depth == 0) return body.substring(start, i + 1)
            }
            i++
        }
        throw missing(key)
    }

    private companion object {
        val bc = BouncyCastleProvider()

        val byVersion = Comparator<String> { a, b ->
            val x = a.split('.')
            val y = b.split('.')
            (0 until maxOf(x.size, y.size)).map { (x.getOrNull(it)?.toIntOrNull() ?: 0).compareTo(y.getOrNull(it)?.toIntOrNull() ?: 0) }
                .firstOrNull { it != 0 } ?: a.compareTo(b)
        }

        fun digest(algorithm: String, bytes: ByteArray): ByteArray = MessageDigest.getInstance(algorithm).digest(bytes)

        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
    }
}
