package com.evsatra.buddy.omni

/** An answer and the provider that gave it. */
data class OmniAnswer(val provider: String, val text: String)
