package com.evsatra.buddy.ai

/**
 * Builds the [ModelAdapter] for a provider by its [ProviderKind]. Anthropic speaks its Messages API;
 * every other kind speaks the OpenAI chat-completions wire format. Gemini is reached through its
 * OpenAI-compatible surface under `<base>/openai`, with the key sent as a Bearer token.
 */
object Adapters {

    fun create(provider: ProviderConfig): ModelAdapter = when (provider.kind) {
        ProviderKind.ANTHROPIC -> AnthropicAdapter(provider)
        ProviderKind.GEMINI -> OpenAiAdapter(provider.copy(baseUrl = provider.baseUrl.trimEnd('/') + "/openai"))
        ProviderKind.OPENAI_COMPATIBLE, ProviderKind.OLLAMA -> OpenAiAdapter(provider)
    }
}
