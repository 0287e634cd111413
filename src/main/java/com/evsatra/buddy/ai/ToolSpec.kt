package com.evsatra.buddy.ai

import org.json.JSONObject

/**
 * A provider-neutral tool the model may call; [parameters] holds its parameter
 * description as a [JSONObject].
 */
data class ToolSpec(
    val name: String,
    val description: String,
    val parameters: JSONObject,
)
