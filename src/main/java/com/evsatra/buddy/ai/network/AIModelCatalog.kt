/*
 * Keeps two entries per provider id in a private preference file: a JSON object with the fetched
 * model list and its save time, and a JSON array of the models chosen for exposure under a key
 * prefixed "exposed_". Reads parse defensively and return an empty list or zero when nothing is
 * stored or the JSON cannot be parsed. clear removes both entries, while clearExposed removes only
 * the selection.
 */
package com.evsatra.buddy.ai.network

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stores the models a provider exposes for the user's key.
 */
class AIModelCatalog(context: Context) {

    /**
     * The application context is used so that holding this object does not keep an activity alive.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("evsatra_ai_models", Context.MODE_PRIVATE)

    fun models(providerId: String): List<String> {
        val raw = prefs.getString(providerId, null) ?: return emptyList()
        return runCatching {
            // A stored object without a "models" array yields an empty list, and blank entries are
            // dropped.
            val array = JSONObject(raw).optJSONArray("models") ?: JSONArray()
            (0 until array.length()).mapNotNull { index ->
                array.optString(index).takeIf { it.isNotBlank() }
            }
        }.getOrDefault(emptyList())
    }

    fun updatedAt(providerId: String): Long {
        val raw = prefs.getString(providerId, null) ?: return 0L
        // Returns 0 when nothing is saved, the JSON is malformed or "at" is missing.
        return runCatching { JSONObject(raw).optLong("at", 0L) }.getOrDefault(0L)
    }

    fun save(providerId: String, models: List<String>) {
        val payload = JSONObject()
            .put("at", System.currentTimeMillis())
            .put("models", JSONArray(models.distinct()))
        // apply() writes in the background, and duplicates are removed first, so ["a","b","a"] is
        // saved as ["a","b"].
        prefs.edit().putString(providerId, payload.toString()).apply()
    }

    fun clear(providerId: String) {
        // Also drops the exposed selection.
        prefs.edit().remove(providerId).remove(exposedKey(providerId)).apply()
    }

    /** The models the user chose to expose (empty when none are saved). */
    fun exposed(providerId: String): List<String> {
        val raw = prefs.getString(exposedKey(providerId), null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { index ->
                array.optString(index).takeIf { it.isNotBlank() }
            }
        }.getOrDefault(emptyList())
    }

    fun saveExposed(providerId: String, models: List<String>) {
        prefs.edit().putString(exposedKey(providerId), JSONArray(models.distinct()).toString()).apply()
    }

    fun clearExposed(providerId: String) {
        prefs.edit().remove(exposedKey(providerId)).apply()
    }

    private fun exposedKey(providerId: String) = "exposed_$providerId"
}
