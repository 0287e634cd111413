package com.evsatra.buddy.omni

/** Result of one dispatch attempt. */
data class OmniDispatch(
    val target: OmniTarget,
    val route: OmniRoute,
    val ok: Boolean,
    val message: String,
)
