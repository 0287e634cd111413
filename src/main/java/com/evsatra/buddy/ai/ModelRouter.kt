package com.evsatra.buddy.ai

import com.evsatra.buddy.mesh.AgentRole

/**
 * Builds the right [ModelAdapter] for a role. Pure policy over [ProviderStore]: it owns no state of its
 * own, so adding a provider at runtime takes effect on the very next call without rebuilding anything.
 *
 * `null` means "no usable provider".
 */
class ModelRouter(private val store: ProviderStore) {

    /** The adapter a role should run on, or null if that role has no usable provider. */
    fun adapterFor(role: AgentRole?): ModelAdapter? {
        // A role with no provider of its own uses the default provider; a null role goes straight
        // to the default.
        val provider = if (role == null) store.provider(store.defaultId())
            else store.provider(store.roleProviderId(role)) ?: store.provider(store.defaultId())
        // An unusable role provider yields null here; it does not fall back to the default
        // provider.
        return provider?.takeIf { it.isUsable() }?.let(Adapters::create)
    }

    /** The adapter for one explicit provider, or null if it is missing or unusable. */
    fun adapterForProvider(id: String): ModelAdapter? =
        store.provider(id)?.takeIf { it.isUsable() }?.let(Adapters::create)

    /**
     * The adapter for the default provider.
     */
    fun default(): ModelAdapter? = adapterFor(null)

    /**
     * The first usable provider that is not Ollama, trying the default provider first and then the rest.
     */
    fun vision(): ModelAdapter? {
        val candidates = buildList {
            store.provider(store.defaultId())?.let { add(it) }
            // The default is skipped here so it is tried only once, and always first.
            store.providers().filterNot { it.id == store.defaultId() }.forEach { add(it) }
        }
        return candidates
            .firstOrNull { it.isUsable() && it.kind != ProviderKind.OLLAMA }
            ?.let(Adapters::create)
    }

    /** Every provider. */
    fun providers(): List<ProviderConfig> = store.providers()

    fun store(): ProviderStore = store
}
