/*
 * Lists the supported provider kinds, each with a display label, a default base URL and a default
 * model that ProviderConfig.fromJson uses when keys are missing, and a flag for whether an API key
 * is needed.
 */
package com.evsatra.buddy.ai

enum class ProviderKind(
    val label: String,
    val defaultBaseUrl: String,
    val defaultModel: String,
    val needsKey: Boolean
) {
    OPENAI_COMPATIBLE(
        label = "OpenAI-compatible",
        defaultBaseUrl = "https://api.openai.com/v1",
        defaultModel = "gpt-4o-mini",
        needsKey = true
    ),
    ANTHROPIC(
        label = "Anthropic",
        defaultBaseUrl = "https://api.anthropic.com/v1",
        defaultModel = "claude-3-5-sonnet-20241022",
        needsKey = true
    ),
    GEMINI(
        label = "Google Gemini",
        defaultBaseUrl = "https://generativelanguage.googleapis.com/v1beta",
        defaultModel = "gemini-1.5-flash",
        needsKey = true
    ),
    /**
     * OLLAMA is the only kind whose needsKey is false, and its default URL points at the local
     * host.
     */
    OLLAMA(
        label = "Local Ollama",
        defaultBaseUrl = "http://127.0.0.1:11434/v1",
        defaultModel = "llama3.1",
        needsKey = false
    )
}
