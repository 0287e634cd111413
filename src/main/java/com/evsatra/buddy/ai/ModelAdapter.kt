package com.evsatra.buddy.ai

/**
 * The contract a brain implements. Callers talk to `ModelAdapter` and never to a provider directly.
 */
interface ModelAdapter {

    /** The configuration this adapter was built from. */
    val provider: ProviderConfig

    /**
     * Run one turn. [system] is the full system text; [history] is every prior message passed through verbatim.
     */
    fun complete(system: String, history: List<ChatMessage>, tools: List<ToolSpec>): AiResult

    /**
     * Describe one screenshot. Returns the model's text reply, or a failure.
     */
    fun vision(prompt: String, jpegBase64: String): AiResult =
        AiResult.Failure("${provider.kind.label} is not configured for images.")
}
