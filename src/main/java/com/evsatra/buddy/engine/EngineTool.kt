package com.evsatra.buddy.engine

/** One tool the engine knows about. */
data class EngineTool(
    val name: String,
    val available: Boolean,
    val version: String,
    val capabilities: List<String>,
)
