/*
 * Sends one file per call as a hand-built multipart/form-data POST. The request holds text parts
 * for app_id, token and build_id, then the file part, then the closing boundary. Outcomes come
 * back as an HttpCallResult and are not thrown. A 2xx status gives Success, any other status gives
 * Failure with the error body or the status message, and an IOException gives Error.
 */
package io.embrace.android.gradle.swazzler.network

import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * Uploads files to the server whose base URL is set by the system property `embrace.baseUrl`.
 */
class NetworkService(private val baseUrl: String?) {

    /**
     * A null or blank base URL returns an Error without opening any connection.
     */
    fun uploadFile(params: UploadFileParams): HttpCallResult {
        if (baseUrl.isNullOrBlank()) {
            return HttpCallResult.Error(SwazzlerException("No upload server is set: system property $BASE_URL_PROPERTY."))
        }
        return try {
            // A random UUID serves as the multipart boundary, so it is unlikely to appear inside
            // the uploaded bytes.
            val boundary = UUID.randomUUID().toString()
            // Trailing slashes are trimmed, so a base ending in '/' joined with '/upload/ndk'
            // gives a single slash between them.
            val connection = URL(baseUrl.trimEnd('/') + params.endpoint.path).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            connection.outputStream.use { out ->
                fun part(header: String) = out.write("--$boundary\r\nContent-Disposition: form-data; $header\r\n".toByteArray())
                mapOf("app_id" to params.appId, "token" to params.apiToken, "build_id" to params.buildId).forEach { (name, value) ->
                    part("name=\"$name\"\r\n")
                    out.write("$value\r\n".toByteArray())
                }
                part("name=\"file\"; filename=\"${params.filename}\"\r\nContent-Type: application/octet-stream\r\n")
                params.file.inputStream().use { it.copyTo(out) }
                out.write("\r\n--$boundary--\r\n".toByteArray())
            }
            // Reading responseCode completes the request and waits for the reply.
            val code = connection.responseCode
            if (code in 200..299) {
                HttpCallResult.Success
            } else {
                // errorStream can be null, for example with no body, so the status message is used
                // instead.
                HttpCallResult.Failure(code, connection.errorStream?.bufferedReader()?.readText() ?: connection.responseMessage)
            }
        } catch (e: IOException) {
            HttpCallResult.Error(e)
        }
    }

    companion object {
        const val BASE_URL_PROPERTY = "embrace.baseUrl"
    }
}
