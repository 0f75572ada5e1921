/*
 * Wraps HttpURLConnection for a single HTTPS backend, offering JSON GET and POST calls and file
 * downloads that run on Dispatchers.IO so callers can suspend. postJson and getJson both delegate
 * to request, which never throws: every failure comes back as an HttpResult with code -1.
 * downloadFile resolves relative URLs against the same base URL and retries on its own. The base
 * URL's scheme is checked once, at construction.
 */
package com.qualevel.player.remote

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class ApiClientImpl(private val baseUrl: String) {
    private val apiUrl = URL(baseUrl)

    init {
        // A non-HTTPS base URL makes the constructor throw IllegalArgumentException, and since API
        // paths are appended to it, every JSON request stays on HTTPS.
        require(apiUrl.protocol.equals("https", true)) { "O backend do player deve usar HTTPS" }
    }

    suspend fun postJson(path: String, json: String, token: String?): HttpResult =
        withContext(Dispatchers.IO) { request("POST", path, json, token) }

    suspend fun getJson(path: String, token: String?): HttpResult =
        withContext(Dispatchers.IO) { request("GET", path, null, token) }

    // Downloads a remote file to dest; relative paths are resolved against baseUrl.
    // Makes up to 3 attempts, waiting 3 seconds after each failed one. The body goes to
    // dest.part and replaces dest only when complete; a failed download leaves dest as it was.
    suspend fun downloadFile(urlStr: String, dest: File, token: String? = null): Boolean =
        withContext(Dispatchers.IO) {
        var attempt = 0
        val part = File(dest.path + ".part")
        while (attempt < 3) {
            var conn: HttpURLConnection? = null
            run attemptBlock@{
                try {
                    // Any string starting with "http", including plain http URLs, is taken as
                    // absolute; anything else is appended unchanged, so "/media/a.mp4" becomes
                    // baseUrl + "/media/a.mp4". A malformed URL throws and counts as a failed
                    // attempt.
                    val fullUrl = if (urlStr.startsWith("http")) URL(urlStr) else URL(baseUrl + urlStr)
                    if (!fullUrl.protocol.equals("https", true)) {
                        Log.w(TAG, "download bloqueado: transporte sem TLS")
                        // A non-TLS URL ends the whole download at once with false, skipping the
                        // remaining attempts and the wait.
                        return@withContext false
                    }
                    val c = fullUrl.openConnection() as HttpURLConnection
                    conn = c
                    c.connectTimeout = 15_000
                    c.readTimeout = 45_000
                    // The token is only sent to the API host.
                    if (fullUrl.host.equals(apiUrl.host, ignoreCase = true) && token != null) {
                        c.setRequestProperty("Authorization", "Bearer $token")
                    }

                    val code = c.responseCode
                    if (code !in 200..299) {
                        Log.w(TAG, "download HTTP $code (tentativa ${attempt + 1})")
                        // Leaving attemptBlock falls through to the delay, so a non-2xx status
                        // uses up one attempt; the finally block still runs first.
                        return@attemptBlock
                    }

                    c.inputStream.use { input -> FileOutputStream(part).use { out ->
                        input.copyTo(out); out.flush()
                    }}

                    if (!part.exists() || part.length() <= 0 || !part.renameTo(dest)) {
                        Log.w(TAG, "download vazio (tentativa ${attempt + 1})")
                        return@attemptBlock
                    }

                    Log.i(TAG, "download ok (tentativa ${attempt + 1}): ${dest.length()} bytes")
                    return@withContext true

                } catch (e: Exception) {
                    Log.w(TAG, "download tentativa ${attempt + 1} falhou: ${e.message}")
                } finally {
                    conn?.disconnect()
                    // This removes a partial file left by a failed copy; after a successful rename
                    // the part file no longer exists, so nothing is deleted.
                    part.delete()
                }
            }
            // The wait also follows the third failure, so three failed attempts spend at least 9
            // seconds waiting before returning false.
            delay(3_000)
            attempt++
        }
        false
    }

    private fun request(method: String, path: String, body: String?, token: String?): HttpResult {
        var conn: HttpURLConnection? = null
        return try {
            // A path without a leading slash throws here and is caught below, yielding code -1
            // with this message.
            require(path.startsWith("/")) { "caminho de API invalido" }
            val c = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 10_000
                readTimeout = 20_000
                setRequestProperty("Content-Type", "application/json")
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
            }
            conn = c
            if (body != null) {
                c.doOutput = true
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = c.responseCode
            // For non-2xx codes the error stream is read, and if it is null the body becomes an
            // empty string.
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
            HttpResult(code, text)
        } catch (e: Exception) {
            Log.w(TAG, "$method $path falhou: ${e.message}")
            // Code -1 is never an HTTP status, so ok is false and callers can tell transport
            // failures apart from server errors.
            HttpResult(-1, e.message ?: "network error")
        } finally {
            conn?.disconnect()
        }
    }

    data class HttpResult(val code: Int, val body: String) {
        val ok get() = code in 200..299
    }

    companion object {
        private const val TAG = "ApiClientImpl"
    }
}
