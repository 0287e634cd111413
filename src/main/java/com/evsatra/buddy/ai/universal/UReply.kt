package com.evsatra.buddy.ai.universal

/**
 * One HTTP reply from [UHttp]. Code -1 marks a transport failure, with the error text as body.
 * [sessionId], [contentType] and [server] are the Mcp-Session-Id, Content-Type and Server headers.
 */
data class UReply(
    val code: Int,
    val body: String,
    val contentType: String = "",
    val sessionId: String = "",
    val server: String = "",
) {
    val ok: Boolean get() = code in 200..299
}
