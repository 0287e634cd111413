/*
 * Holds one saved note and converts it to and from JSON under the keys id, text and at.
 */
package com.evsatra.buddy.core

import org.json.JSONObject

data class Note(
    val id: String,
    val text: String,
    val atMillis: Long,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("text", text); put("at", atMillis)
    }

    companion object {
        /**
         * Absent keys yield empty strings and time zero.
         */
        fun fromJson(json: JSONObject): Note = Note(
            id = json.optString("id"),
            text = json.optString("text"),
            atMillis = json.optLong("at", 0L),
        )
    }
}
