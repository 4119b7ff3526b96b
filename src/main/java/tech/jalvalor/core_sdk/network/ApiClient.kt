/*
 * Sends the core SDK's HTTP requests with HttpURLConnection and maps each outcome to a DataState.
 * serverUrl rewrites the base URL before the query is appended. The response body is read only for
 * 2xx codes; otherwise the status code and message are returned.
 */
package tech.jalvalor.core_sdk.network

import androidx.annotation.Keep
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ApiClient {
    /**
     * Runs the request on the IO dispatcher and suspends the caller until it finishes. The query
     * string is URL-encoded; a non-null body is sent as body.toString(). A 2xx answer gives its
     * text, anything else (or an exception) DataState.Error.
     */
    @Keep
    suspend fun request(
        url: String,
        method: String,
        headers: Map<String, String>? = null,
        queryParams: Map<String, String>? = null,
        body: Any? = null
    ): DataState<String> = withContext(Dispatchers.IO) {
        try {
            val query = queryParams?.entries?.joinToString("&") {
                // Form encoding is used, so {"q": "a b"} becomes q=a+b.
                URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
            }
            val connection = URL(serverUrl(url) + if (query.isNullOrEmpty()) "" else "?$query").openConnection() as HttpURLConnection
            connection.requestMethod = method
            headers?.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            if (body != null) {
                connection.doOutput = true
                // Kotlin's toByteArray() encodes as UTF-8, so a JSONObject body goes out as its
                // JSON text.
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            if (code in 200..299) DataState.Success(connection.inputStream.bufferedReader().use { it.readText() })
            else DataState.Error(code, connection.responseMessage)
        } catch (e: Throwable) {
            // Code -1 marks a failure with no HTTP status, such as an unreachable host or a
            // malformed URL.
            DataState.Error(-1, e.message)
        }
    }

    /** The system property crackle.server, when set, replaces the URL's scheme and host. */
    fun serverUrl(url: String): String {
        // Example: a property value ending in "/" plus a URL with path /x and query a=1 gives the
        // value without its "/" followed by /x?a=1. The URL's fragment and user info are dropped.
        val server = System.getProperty("crackle.server") ?: return url
        val uri = URI(url)
        return server.trimEnd('/') + uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: "")
    }
}
