/*
 * Sends HTTP requests over HttpURLConnection and reports every outcome, failures included, as a
 * DataState instead of throwing. serverUrl rewrites each URL first, so one system property
 * redirects all requests.
 */
package tech.jalvalor.cracklertbsdk.network

import androidx.annotation.Keep
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.jalvalor.cracklertbsdk.core.domain.encryptor.Decryptor
import tech.jalvalor.cracklertbsdk.core.domain.encryptor.Encryptor

object ApiClient {

    /**
     * Runs on the IO dispatcher: params go into the query string, headers onto the request and
     * body.toString() (through the encryptor when one is given) into its body. A 2xx answer's
     * text (through the decryptor) is the DataState's data; anything else leaves data null.
     */
    @Keep
    suspend fun request(
        url: String,
        method: String,
        headers: Map<String, String>? = null,
        params: Map<String, String>? = null,
        body: Any? = null,
        encryptor: Encryptor? = null,
        decryptor: Decryptor? = null
    ): DataState<String> = withContext(Dispatchers.IO) {
        try {
            // Keys and values are form-encoded in UTF-8, so a space becomes a plus sign: key q
            // with value a b gives q=a+b. An empty map, like null, adds no question mark.
            val query = params?.entries?.joinToString("&") {
                URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
            }
            val connection = URL(serverUrl(url) + if (query.isNullOrEmpty()) "" else "?$query")
                .openConnection() as HttpURLConnection
            connection.requestMethod = method
            headers?.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            if (body != null) {
                val text = body.toString()
                connection.doOutput = true
                // use closes the stream before the status is read, and Kotlin's toByteArray writes
                // UTF-8.
                connection.outputStream.use { it.write((encryptor?.encrypt(text) ?: text).toByteArray()) }
            }
            val code = connection.responseCode
            // Below 400 the text comes from inputStream, otherwise from errorStream, which may be
            // null and then yields an empty text.
            val text = (if (code < 400) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            connection.disconnect()
            // A 3xx answer was read from inputStream above but still lands in the else branch,
            // with data null and its text as message.
            if (code in 200..299) DataState(decryptor?.decrypt(text) ?: text, code)
            else DataState(null, code, text)
        } catch (e: Exception) {
            // Any exception, such as a malformed URL or a network failure, becomes code -1 with
            // the exception's text as message.
            DataState(null, -1, e.toString())
        }
    }

    /**
     * With the system property crackle.server set (e.g. http://127.0.0.1:8089), its scheme and
     * host replace the URL's; requests and tracking pings pass through here.
     */
    fun serverUrl(url: String): String {
        val server = System.getProperty("crackle.server") ?: return url
        return server.trimEnd('/') + url.replaceFirst(Regex("^[A-Za-z]+://[^/]*"), "")
    }
}
