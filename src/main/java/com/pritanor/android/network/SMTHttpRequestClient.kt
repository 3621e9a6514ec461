/*
 * Turns an SMTRequest into one blocking HTTP exchange and returns the status code and body text.
 * It never calls the request's listener, so the caller chooses between onResponseSuccess and
 * onResponseFailure.
 */
package com.pritanor.android.network

import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.network.models.SMTRequest
import java.net.HttpURLConnection
import java.net.URL

/** Runs one request over HttpURLConnection, on the caller's thread. */
class SMTHttpRequestClient {
    private val tag = SMTHttpRequestClient::class.java.simpleName

    class NetworkResponse(
        val apiID: SMTRequest.SMTApiTypeID?,
        val response: String?,
        val httpCode: Int
    ) {
        /**
         * Only 2xx counts; the code 0, used when the exchange throws, is a failure.
         */
        val isSuccess: Boolean
            get() = httpCode in 200..299
    }

    fun execute(request: SMTRequest): NetworkResponse {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(request.url).openConnection() as HttpURLConnection
            connection.requestMethod = request.httpMethod.name
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            // This is set before the request's headers, so a Content-Type in request.headers
            // replaces it.
            connection.setRequestProperty("Content-Type", "application/json")
            request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            // The body is the first element of params, and only when that element is a JSON
            // object. A GET never sends a body.
            val body = request.params?.optJSONObject(0)
            if (request.httpMethod == SMTEnumHttpMethodType.POST && body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            // Non-2xx bodies come from errorStream, which can be null and then leaves the response
            // null.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }
            SMTLogger.internal(tag, "${request.httpMethod} ${request.url} -> $code")
            NetworkResponse(request.apiId, text, code)
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
            // Any exception, including a timeout after 15 seconds, yields httpCode 0 and no body.
            NetworkResponse(request.apiId, null, 0)
        } finally {
            connection?.disconnect()
        }
    }

    private companion object {
        const val TIMEOUT_MILLIS = 15000
    }
}
