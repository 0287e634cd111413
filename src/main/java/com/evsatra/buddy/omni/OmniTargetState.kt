/*
 * Pairs an OmniTarget with installed, launchable and shareable flags, a nullable deep link and
 * gateway provider, an OmniLevel and a note.
 */
package com.evsatra.buddy.omni

data class OmniTargetState(
    val target: OmniTarget,
    val installed: Boolean,
    val launchable: Boolean,
    val shareable: Boolean,
    val deepLink: String?,
    val gatewayProvider: String?,
    val level: OmniLevel,
    val note: String,
)
