/*
 * Defines one stored memory as an immutable data class with a type, text, tags, an importance
 * level and timestamps. toJson and fromJson convert it to and from an org.json object. Missing
 * fields fall back to the constructor defaults when read back.
 */
package com.evsatra.buddy.memory

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** One memory. */
data class MemoryEntry(
    val id: String = "mem_" + UUID.randomUUID().toString().take(8),
    val type: MemoryType,
    val text: String,
    val tags: List<String> = emptyList(),
    val importance: Int = 2,
    val createdAt: Long = System.currentTimeMillis(),
    val lastUsedAt: Long = 0L,
    val source: String = "chat",
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("type", type.name)
        put("text", text)
        // Tags go out as a JSON array and are rebuilt element by element in fromJson.
        put("tags", JSONArray(tags))
        put("importance", importance)
        put("createdAt", createdAt)
        put("lastUsedAt", lastUsedAt)
        put("source", source)
    }

    companion object {
        fun fromJson(json: JSONObject): MemoryEntry {
            // With no tags array present, the entry loads with an empty tag list instead of
            // failing.
            val tagsArr = json.optJSONArray("tags")
            val tags = mutableListOf<String>()
            if (tagsArr != null) for (i in 0 until tagsArr.length()) tags.add(tagsArr.optString(i))
            return MemoryEntry(
                id = json.optString("id", "mem_${UUID.randomUUID().toString().take(8)}"),
                type = try {
                    // The type is stored as its constant name, so a missing or unrecognised name
                    // throws here and is caught.
                    MemoryType.valueOf(json.optString("type"))
                } catch (_: Throwable) {
                    // Entries whose type cannot be matched are kept and treated as KNOWLEDGE.
                    MemoryType.KNOWLEDGE
                },
                text = json.optString("text", ""),
                tags = tags,
                importance = json.optInt("importance", 2),
                createdAt = json.optLong("createdAt", System.currentTimeMillis()),
                lastUsedAt = json.optLong("lastUsedAt", 0L),
                source = json.optString("source", "chat"),
            )
        }
    }
}
