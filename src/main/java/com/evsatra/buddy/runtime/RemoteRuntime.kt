/*
 * Sends lists of browser steps to a remote HTTP service and turns its replies into short text that
 * starts with OK or ERROR. The base URL and token are read from preferences on every use, so
 * changes apply to the next call. Both health and act check isConfigured first and then go through
 * request, which opens the connection, adds the bearer token when one is set, and returns the
 * status code and body. Network failures and unparseable act replies are caught and returned as
 * text.
 */
package com.evsatra.buddy.runtime

import android.content.Context
import android.content.SharedPreferences

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for a remote agent runtime: an HTTP service that drives a browser
 * on the phone's behalf.
 *
 * The phone posts a serializable list of steps and reads back a JSON reply:
 *
 *   { "url": "https://…", "steps": [ {...step}, … ], "session": "…", "screenshot": true }
 */
class RemoteRuntime(context: Context) {

    /**
     * Uses the app-wide preferences file, so every instance sees the same URL and token.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("evsatra_mesh", Context.MODE_PRIVATE)

    var baseUrl: String
        get() = prefs.getString(KEY_URL, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_URL, value.trim().trimEnd('/')).apply()

    /**
     * A blank token means request sends no Authorization header.
     */
    var token: String
        get() = prefs.getString(KEY_TOKEN, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_TOKEN, value.trim()).apply()

    /**
     * Only the URL decides this; a missing token still counts as configured.
     */
    val isConfigured: Boolean get() = baseUrl.isNotBlank()

    /** Ping the runtime; returns a human sentence either way. */
    fun health(): String {
        if (!isConfigured) return "ERROR: no agent runtime URL is configured."
        // A transport failure comes back as code -1 with the exception message, which lands in the
        // error branch.
        val (code, body) = request("GET", "/health", null)
        return if (code in 200..299) "OK: runtime reachable. ${body.take(300)}"
        else "ERROR: runtime health check failed ($code): ${body.take(180)}"
    }

    /**
     * Execute [steps] on the runtime's browser, optionally against [url].
     * Returns a compact text result suitable for the LLM tool loop: per-step
     * results, the page's text/title after the run, and any screenshot note.
     */
    fun act(url: String, steps: JSONArray, sessionId: String? = null): String {
        if (!isConfigured) {
            return "ERROR: no agent runtime is configured. Add its URL in Setup → Agent runtime, or use the on-device browser tools."
        }
        if (url.isNotBlank() && !url.startsWith("http://") && !url.startsWith("https://")) {
            return "ERROR: the remote runtime only opens http(s) URLs."
        }
        val payload = JSONObject().apply {
            if (url.isNotBlank()) put("url", url)
            put("steps", steps)
            if (!sessionId.isNullOrBlank()) put("session", sessionId)
            put("screenshot", true)
        }
        val (code, body) = request("POST", "/act", payload.toString())
        // Non-2xx replies return before any JSON parsing, and the body is cut to 260 characters.
        if (code !in 200..299) {
            return "ERROR: the runtime returned $code: ${body.take(260)}"
        }
        return try {
            val result = JSONObject(body)
            // A reply with no "ok" field counts as a failure. This return exits act from inside
            // the try.
            if (!result.optBoolean("ok", false)) {
                return "ERROR: runtime step failed: ${result.optString("error", body.take(200))}"
            }
            val out = StringBuilder()
            out.append("OK: remote browser run\n")
            result.optJSONArray("steps")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Entries that are not objects are skipped. A step with no "ok" field is
                    // reported as ok, which is the opposite of the top-level default.
                    val step = arr.optJSONObject(i) ?: continue
                    out.append("- ").append(step.optString("action", "step"))
                        .append(if (step.optBoolean("ok", true)) ": ok" else ": failed")
                    val detail = step.optString("detail")
                    if (detail.isNotBlank()) out.append(" — ").append(detail.take(180))
                    out.append('\n')
                }
            }
            val finalUrl = result.optString("finalUrl")
            if (finalUrl.isNotBlank()) out.append("Final URL: ").append(finalUrl).append('\n')
            val title = result.optString("title")
            if (title.isNotBlank()) out.append("Title: ").append(title).append('\n')
            val text = result.optString("text")
            // Page text is capped at 6000 characters to keep the tool result bounded.
            if (text.isNotBlank()) out.append("PAGE TEXT:\n").append(text.take(6000)).append('\n')
            // Only the presence of the field is checked; no image data goes into the returned
            // text.
            if (result.optString("screenshot").isNotBlank()) {
                out.append("A screenshot was captured by the runtime.\n")
            }
            out.toString().trim()
        } catch (t: Throwable) {
            "ERROR: could not parse the runtime reply: ${t.message}"
        }
    }

    /** (httpCode or -1, body) */
    private fun request(method: String, path: String, body: String?): Pair<Int, String> {
        // This guard is repeated here so no connection is opened without a base URL.
        if (!isConfigured) return -1 to "not configured"
        var conn: HttpURLConnection? = null
        return try {
            // A malformed URL or a failed cast throws inside the try and becomes -1.
            conn = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 8_000
                // Remote browser runs can take a while.
                readTimeout = 90_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "EvsatraBuddy/1.1")
                if (token.isNotBlank()) setRequestProperty("Authorization", "Bearer $token")
                // doOutput is set only when there is a body, so GET requests write nothing.
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }
            if (body != null) {
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // errorStream can be null, and the orEmpty below then yields an empty body.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val reply = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // The catch block also disconnects if the failure came after the connection was
            // opened.
            conn.disconnect()
            code to reply
        } catch (t: Throwable) {
            conn?.disconnect()
            -1 to (t.message ?: t.javaClass.simpleName)
        }
    }

    companion object {
        private const val KEY_URL = "runtime_url"
        private const val KEY_TOKEN = "runtime_token"
    }
}
