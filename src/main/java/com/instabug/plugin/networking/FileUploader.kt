/*
 * Streams a multipart/form-data request body over an HttpURLConnection. Callers add text fields
 * and files in any order, then call upload once to write the closing delimiter and read the status
 * code. The connection, its output stream and the text writer are created lazily on first use and
 * then shared. Text goes through the writer and file bytes go straight to the stream, so the
 * writer is flushed before raw bytes follow it.
 */
package com.instabug.plugin.networking

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.nio.charset.Charset

private const val MAX_BUFFER_SIZE = 1024 * 1024
private const val LINE_FEED = "\r\n"

class FileUploader(private val requestUrl: String, private val charset: Charset) {

    /**
     * Built once from the clock, for example ===123=== at millisecond 123, and reused in the
     * header and every delimiter.
     */
    private val boundary: String by lazy {
        "===${System.currentTimeMillis()}==="
    }

    private val httpConnection: HttpURLConnection by lazy {
        val url = URL(requestUrl)
        (url.openConnection() as HttpURLConnection).apply {
            useCaches = false
            doOutput = true
            doInput = true
            // Chunked streaming sends the body without knowing its length; it has to be set before
            // the output stream is requested.
            setChunkedStreamingMode(MAX_BUFFER_SIZE)
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
    }
    private val outputStream: OutputStream by lazy {
        httpConnection.outputStream
    }
    /**
     * Autoflush applies only to println, so the append calls below need explicit flushes.
     */
    private val writer: PrintWriter by lazy {
        PrintWriter(OutputStreamWriter(outputStream, charset), true)
    }

    fun addFormField(name: String, value: String?) {
        writer.apply {
            appendWithLineFeed("--$boundary")
            appendWithLineFeed("Content-Disposition: form-data; name=\"$name\"")
            appendWithLineFeed("Content-Type: text/plain; charset=$charset")
            appendLineFeed()
            appendWithLineFeed(value)
            flush()
        }
    }

    @Throws(IOException::class)
    fun addFilePart(fieldName: String, uploadFile: File) {
        val fileName = uploadFile.name
        writer.apply {
            appendWithLineFeed("--$boundary")
            appendWithLineFeed("Content-Disposition: form-data; name=\"$fieldName\"; filename=\"$fileName\"")
            appendWithLineFeed("Content-Type: ${URLConnection.guessContentTypeFromName(fileName)}")
            appendWithLineFeed("Content-Transfer-Encoding: binary")
            appendLineFeedAndFlush()
        }

        // Copies up to 1 MiB per read; the loop ends when read returns -1.
        FileInputStream(uploadFile).use { inputStream ->
            val buffer = ByteArray(MAX_BUFFER_SIZE)
            var bytesRead: Int
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                outputStream.write(buffer, 0, bytesRead)
            }

            outputStream.flush()
        }

        // This CRLF ends the file content before the next delimiter.
        writer.appendLineFeedAndFlush()
    }

    @Throws(IOException::class)
    fun upload(): Int {
        // The last part already ends with the CRLF that opens the closing delimiter; another
        // one would become part of that part's content.
        writer.apply {
            appendWithLineFeed("--$boundary--")
            close()
        }
        // Reading the code completes the request and throws IOException on connection errors.
        return httpConnection.responseCode
    }

    private fun PrintWriter.appendLineFeed(): PrintWriter = append(LINE_FEED)

    private fun PrintWriter.appendLineFeedAndFlush() {
        appendLineFeed().flush()
    }

    private fun PrintWriter.appendWithLineFeed(csq: CharSequence?) = append(csq).appendLineFeed()
}
