package com.evsatra.buddy.ai.universal

/** The adapters of the universal mesh, looked up by [UniversalAdapter.id]. */
class UniversalAdapterRegistry(val adapters: List<UniversalAdapter>) {

    fun get(id: String): UniversalAdapter? = adapters.firstOrNull { it.id == id }
}
