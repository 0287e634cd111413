/*
 * Holds one learned fact about the user as a data class whose confidence, evidence count,
 * last-seen time, pin flag and source stay mutable so later observations can update the same
 * object. usable() decides whether the trait counts yet, and toJson and fromJson round-trip every
 * property through an org.json JSONObject. The category is stored by enum name, and fromJson fills
 * any absent key with a default.
 */
package com.evsatra.buddy.goal

import java.util.UUID
import org.json.JSONObject

/** A stable fact Buddy has learned about the user (or project). */
data class UserTrait(
    val id: String = "trait_" + UUID.randomUUID().toString().take(6),
    val category: TraitCategory,
    /** Human-readable, e.g. "Prefers concise answers". */
    val statement: String,
    val scope: String = "general",
    var confidence: Double = 0.5,
    var evidenceCount: Int = 1,
    val createdAt: Long = System.currentTimeMillis(),
    var lastSeen: Long = System.currentTimeMillis(),
    var pinned: Boolean = false,
    var source: String = "chat",
) {
    /** True once the trait is pinned, reasonably confident, or backed by at least two pieces of evidence. */
    fun usable(): Boolean = pinned || confidence >= 0.55 || evidenceCount >= 2

    /**
     * Writes every property, with the category as its enum name so that fromJson can map it back
     * through valueOf.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("category", category.name)
        put("statement", statement)
        put("scope", scope)
        put("confidence", confidence)
        put("evidenceCount", evidenceCount)
        put("createdAt", createdAt)
        put("lastSeen", lastSeen)
        put("pinned", pinned)
        put("source", source)
    }

    companion object {
        /**
         * Absent keys take the constructor defaults, but id and timestamps are generated fresh.
         * With no confidence or evidenceCount stored, a trait loads as 0.5 and 1, which is below
         * both usable() thresholds, so it is unusable unless pinned.
         */
        fun fromJson(json: JSONObject) = UserTrait(
            id = json.optString("id", "trait_${UUID.randomUUID().toString().take(6)}"),
            category = try {
                // When the key is missing, optString returns an empty string, and valueOf throws
                // on that or on any unknown name.
                TraitCategory.valueOf(json.optString("category"))
            } catch (_: Throwable) {
                TraitCategory.PREFERENCE
            },
            statement = json.optString("statement", ""),
            scope = json.optString("scope", "general"),
            confidence = json.optDouble("confidence", 0.5),
            evidenceCount = json.optInt("evidenceCount", 1),
            createdAt = json.optLong("createdAt", System.currentTimeMillis()),
            lastSeen = json.optLong("lastSeen", System.currentTimeMillis()),
            pinned = json.optBoolean("pinned", false),
            source = json.optString("source", "chat"),
        )
    }
}
