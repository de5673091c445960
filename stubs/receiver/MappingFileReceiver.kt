// Stand-in for the server that receives mapping files, which can't be had here: a JDK HttpServer
// on 127.0.0.1 that takes the upload task's multipart/form-data POST at PATH, keeps its fields and
// file for whoever started it, and answers 200, or 400 when a field or the file is missing.
package receiver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class MappingFileReceiver : AutoCloseable {

    companion object {
        const val PATH = "/symbols_files"
        private val FIELDS = listOf("os", "application_token", "app_version")
        private const val FILE_FIELD = "symbols_file"
    }

    /** The form fields of the last upload taken, by name. */
    @Volatile
    var fields: Map<String, String> = emptyMap()
        private set

    @Volatile
    var fileName: String? = null
        private set

    @Volatile
    var fileBytes: ByteArray? = null
        private set

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String
        get() = "http://127.0.0.1:${server.address.port}$PATH"

    init {
        server.createContext(PATH) { exchange -> exchange.use { receive(it) } }
        server.start()
    }

    private fun receive(exchange: HttpExchange) {
        val contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val boundary = contentType.substringAfter("boundary=", "")
        val parts = if (exchange.requestMethod == "POST" && boundary.isNotEmpty()) {
            parseParts(exchange.requestBody.readAllBytes(), boundary)
        } else {
            emptyList()
        }
        val file = parts.firstOrNull { it.name == FILE_FIELD && it.fileName != null }
        val formFields = parts.filter { it.fileName == null }
            .associate { it.name to String(it.content, Charsets.UTF_8) }

        if (file == null || !formFields.keys.containsAll(FIELDS)) {
            exchange.sendResponseHeaders(400, -1)
            return
        }
        fields = formFields
        fileName = file.fileName
        fileBytes = file.content
        exchange.sendResponseHeaders(200, -1)
    }

    private class Part(val name: String, val fileName: String?, val content: ByteArray)

    /**
     * Splits a multipart body at its delimiters; the CRLF before each delimiter belongs to the
     * delimiter, not to the part, and the first delimiter may open the body without one. Bytes map one to one to ISO-8859-1 characters, so file content
     * stays unchanged.
     */
    private fun parseParts(body: ByteArray, boundary: String): List<Part> {
        val text = "\r\n" + String(body, Charsets.ISO_8859_1)
        return text.split("\r\n--$boundary").drop(1)
            .takeWhile { !it.startsWith("--") }
            .mapNotNull { part ->
                val headers = part.substringBefore("\r\n\r\n")
                val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
                    ?: return@mapNotNull null
                val fileName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
                Part(name, fileName, part.substringAfter("\r\n\r\n").toByteArray(Charsets.ISO_8859_1))
            }
    }

    override fun close() {
        server.stop(0)
    }
}
