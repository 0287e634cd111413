package com.evsatra.buddy.engine

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * HTTP client for the Termux engine on 127.0.0.1:[port]. Every request carries the pairing token
 * as a Bearer header. A 2xx JSON object reply is [EngineReply.Ok]; anything else is
 * [EngineReply.Failed] with the engine's error text and the status, 0 when no reply came.
 */
class EngineClient(private val port: Int, private val token: String) {

    fun get(path: String, timeoutMs: Int): EngineReply = request("GET", path, null, timeoutMs)

    fun post(path: String, body: JSONObject?, timeoutMs: Int): EngineReply = request("POST", path, body, timeoutMs)

    private fun request(method: String, path: String, body: JSONObject?, timeoutMs: Int): EngineReply = try {
        val conn = (URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = minOf(timeoutMs, 5_000)
            readTimeout = timeoutMs
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
            if (method == "POST") {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        // A POST without a body still sends an empty JSON object.
        if (method == "POST") conn.outputStream.use { it.write((body ?: JSONObject()).toString().toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        conn.disconnect()
        val json = runCatching { JSONObject(text) }.getOrNull()
        when {
            code in 200..299 && json != null -> EngineReply.Ok(json)
            code in 200..299 -> EngineReply.Failed("the engine reply was not JSON: ${text.take(200)}", code)
            else -> EngineReply.Failed(json?.optString("error")?.takeIf { it.isNotBlank() } ?: "HTTP $code: ${text.take(300)}", code)
        }
    } catch (t: Throwable) {
        EngineReply.Failed(t.message ?: t.javaClass.simpleName)
    }

    companion object {
        fun unreachable(port: Int, message: String): String =
            "ERROR: engine not answering on 127.0.0.1:$port — $message\n" +
                "Check that it is running in Termux, or press Pair & start again."
    }
}
