package com.evsatra.buddy.ai.network

import com.evsatra.buddy.ai.ProviderKind

/**
 * Static description of one connector offered in the connector hub.
 */
data class ConnectorSpec(
    val id: String,
    val label: String,
    val vendor: String,
    val kind: ProviderKind,
    val baseUrl: String,
    val defaultModel: String,
    /** What the key looks like. */
    val keyHint: String,
    /** Where to create/find the key. */
    val keysUrl: String,
    /** One-line description of the connector. */
    val note: String,
)
