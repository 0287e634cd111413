/*
 * Immutable app target keyed by package name, with deep links and note defaulting to empty.
 */
package com.evsatra.buddy.omni

data class OmniTarget(
    val id: String,
    val label: String,
    val packageName: String,
    val deepLinks: List<String> = emptyList(),
    val note: String = "",
)
