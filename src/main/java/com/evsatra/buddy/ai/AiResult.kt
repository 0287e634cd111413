package com.evsatra.buddy.ai

/** Result of one model completion turn. */
sealed class AiResult {
    /** A finished assistant message, possibly carrying tool calls. */
    data class Success(val message: ChatMessage) : AiResult()
    /** A readable failure to surface to the user. */
    data class Failure(val message: String) : AiResult()
}
