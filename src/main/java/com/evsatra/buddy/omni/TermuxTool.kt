/*
 * Immutable value describing one tool's identity, install state, provider, default model, manual
 * and commands.
 */
package com.evsatra.buddy.omni

data class TermuxTool(
    val id: String,
    val label: String,
    val why: String,
    val kind: String,
    val installed: Boolean,
    val version: String,
    val provider: String,
    val defaultModel: String,
    val manual: String,
    val commands: List<String>
)
