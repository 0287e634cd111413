/*
 * Holds one conversation entry and converts it to and from JSON under the keys role, text and at.
 * Missing keys read back as role "user", empty text and time 0.
 */
package com.evsatra.buddy.core

import org.json.JSONObject

data class Turn(
    val role: String,
    val text: String,
    val atMillis: Long = System.currentTimeMillis(),
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("role", role)
        put("text", text)
        put("at", atMillis)
    }

    companion object {
        fun fromJson(json: JSONObject): Turn = Turn(
            role = json.optString("role", "user"),
            text = json.optString("text", ""),
            atMillis = json.optLong("at", 0),
        )
    }
}
