package com.evsatra.buddy.engine

/** Outcome of running one tool. */
data class EngineEvidence(
    val tool: String,
    val ok: Boolean,
    val exitCode: Int,
    val output: String,
    val skipped: String,
)
