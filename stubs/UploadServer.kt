/*
 * Stand-in for the symbol upload server, which can't be had here. It listens on 127.0.0.1, takes
 * multipart uploads (app_id, token, build_id and a zstd-compressed file) at each EmbraceEndpoint
 * path, answers 400 when a field or the file is missing or the file does not decompress, and
 * stores each file decompressed under <store>/<endpoint>/<app id>/<build id>/<upload name>.
 *
 * Usage: UploadServer <port> <store dir>; point the plugin at it with -Dembrace.baseUrl=http://127.0.0.1:<port>
 */
package stubs

import com.github.luben.zstd.ZstdInputStream
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import java.io.File
import java.net.InetSocketAddress

class UploadServer(port: Int, private val store: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        EmbraceEndpoint.values().forEach { endpoint ->
            server.createContext(endpoint.path) { exchange -> exchange.use { handle(endpoint, it) } }
        }
        server.start()
    }

    private fun handle(endpoint: EmbraceEndpoint, exchange: HttpExchange) {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
        if (exchange.requestMethod != "POST" || boundary.isNullOrEmpty()) return answer(exchange, 400, "expected a multipart POST")
        val fields = mutableMapOf<String, String>()
        var upload: Pair<String, ByteArray>? = null
        String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1).split("--$boundary").forEach { part ->
            val headers = part.substringBefore("\r\n\r\n", "")
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: return@forEach
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val filename = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            if (filename == null) fields[name] = content else upload = filename to content.toByteArray(Charsets.ISO_8859_1)
        }
        val missing = listOf("app_id", "token", "build_id").filter { fields[it].isNullOrBlank() } +
            listOfNotNull("file".takeIf { upload == null || upload!!.first.isBlank() })
        if (missing.isNotEmpty()) return answer(exchange, 400, "missing: ${missing.joinToString()}")
        val (filename, compressed) = upload!!
        val content = try {
            ZstdInputStream(compressed.inputStream()).use { it.readBytes() }
        } catch (e: Exception) {
            return answer(exchange, 400, "file is not zstd-compressed")
        }
        val target = File(store, "${endpoint.name}/${fields["app_id"]}/${fields["build_id"]}/$filename")
        target.parentFile.mkdirs()
        target.writeBytes(content)
        println("UploadServer stored ${endpoint.name} app_id=${fields["app_id"]} build_id=${fields["build_id"]} file=$filename (${content.size} bytes) in $target")
        answer(exchange, 200, "stored")
    }

    private fun answer(exchange: HttpExchange, code: Int, message: String) {
        val bytes = message.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = UploadServer(args.getOrNull(0)?.toInt() ?: 8080, File(args.getOrNull(1) ?: "uploads"))
            println("UploadServer listening at ${server.baseUrl}")
        }
    }
}
