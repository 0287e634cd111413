package com.evsatra.buddy.ai.universal

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.Locale
import org.json.JSONObject

/**
 * Plain HTTP for the universal adapters over [HttpURLConnection], for any method, plus the small
 * helpers they share: reading model lists, candidate OpenAI bases, a TCP check and the clipboard.
 */
object UHttp {

    fun request(
        method: String,
        url: String,
        body: String? = null,
        headers: Map<String, String> = emptyMap(),
        connectTimeoutMs: Int = 10_000,
        readTimeoutMs: Int = 60_000,
    ): UReply = try {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = connectTimeoutMs
            readTimeout = readTimeoutMs
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "EvsatraBuddy/1.1")
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            // Caller headers come last, so they replace a default of the same name.
            headers.forEach { (k, v) -> setRequestProperty(k, v) }
        }
        if (body != null) conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        // Non-2xx replies carry their body on the error stream, which can be null.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        val reply = UReply(
            code, text,
            contentType = conn.getHeaderField("Content-Type").orEmpty(),
            sessionId = conn.getHeaderField("Mcp-Session-Id").orEmpty(),
            server = conn.getHeaderField("Server").orEmpty(),
        )
        conn.disconnect()
        reply
    } catch (t: Throwable) {
        UReply(-1, t.message ?: t::class.java.simpleName)
    }

    /** A readable failure: the transport error, or the status with the body's error message. */
    fun error(reply: UReply): String {
        if (reply.code == -1) return "Network error: ${reply.body}"
        val message = runCatching {
            val root = JSONObject(reply.body)
            root.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
                ?: root.optString("error").takeIf { it.isNotBlank() }
                ?: root.optString("message").takeIf { it.isNotBlank() }
        }.getOrNull()
        return "HTTP ${reply.code}: ${message ?: reply.body.take(300)}"
    }
}

/** Model names from an Ollama `/api/tags` reply (`models[].name`); empty when unreadable. */
fun parseOllamaModels(body: String): List<String> = runCatching {
    val models = JSONObject(body).optJSONArray("models") ?: return emptyList()
    (0 until models.length()).mapNotNull { models.optJSONObject(it)?.optString("name")?.takeIf(String::isNotBlank) }
}.getOrDefault(emptyList())

/** Chat model ids from an OpenAI-style `/models` reply (`data[].id`); empty when unreadable. */
fun parseModelIds(body: String): List<String> = runCatching {
    val data = JSONObject(body).optJSONArray("data") ?: return emptyList()
    (0 until data.length()).mapNotNull { data.optJSONObject(it)?.optString("id")?.takeIf(String::isNotBlank) }
        .filter { id -> NON_CHAT.none { id.lowercase(Locale.US).contains(it) } }
}.getOrDefault(emptyList())

private val NON_CHAT = listOf("embed", "whisper", "dall-e", "moderation", "rerank", "image", "audio", "transcribe", "realtime")

/**
 * Candidate OpenAI bases for a URL, trailing slashes trimmed: the `/v1` form first, then the bare
 * root. A blank URL gives none.
 */
fun openAiBases(url: String): List<String> {
    val base = url.trim().trimEnd('/')
    if (base.isEmpty()) return emptyList()
    val root = base.removeSuffix("/v1")
    return listOf("$root/v1", root).distinct()
}

/** Whether a TCP connection to [host]:[port] opens within [timeoutMs]. */
fun tcpReachable(host: String, port: Int, timeoutMs: Int): Boolean =
    runCatching { Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) } }.isSuccess

/** Puts [text] on the clipboard as plain text. */
fun copyToClipboard(context: Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("Buddy", text))
}
