/*
 * Sends a JSON body by POST and folds every outcome into a Reply of status code and text,
 * including thrown exceptions. Callers check ok before parsing body. For a Reply that is not ok,
 * failure turns it into one readable line.
 */
package com.evsatra.buddy.ai

import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Minimal JSON POST over [HttpURLConnection] with no third-party dependencies, so connection handling and
 * error shaping live in one place.
 */
object HttpJson {

    /**
     * Code -1 marks a local exception rather than an HTTP status, and body then holds the
     * exception message or class name.
     */
    data class Reply(val code: Int, val body: String) {
        val ok: Boolean get() = code in 200..299
    }

    fun post(url: String, headers: Map<String, String>, body: String, readTimeoutMs: Int = 120_000): Reply {
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 20_000
                readTimeout = readTimeoutMs
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "EvsatraBuddy/1.1")
                // Caller headers are set after the defaults, so an entry with the same name
                // replaces Content-Type, Accept or User-Agent.
                headers.forEach { (k, v) -> setRequestProperty(k, v) }
            }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Error statuses are read from errorStream, which can be null; a null stream gives an
            // empty body.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            conn.disconnect()
            Reply(code, text)
        } catch (t: Throwable) {
            Reply(-1, t.message ?: t::class.java.simpleName)
        }
    }

    /** Pull a human-readable message out of an error body, falling back to the start of the raw body. */
    fun failure(reply: Reply): String {
        // Prefers error.message, then a top-level message: code 401 with {"error":{"message":"bad
        // key"}} gives "HTTP 401: bad key". A body that is not JSON falls back to its first 300
        // characters.
        if (reply.code == -1) return "Network error: ${reply.body}"
        val message = runCatching {
            val root = JSONObject(reply.body)
            root.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
                ?: root.optString("message").takeIf { it.isNotBlank() }
        }.getOrNull()
        return "HTTP ${reply.code}: ${message ?: reply.body.take(300)}"
    }
}
