/*
 * Persists the buddy's settings in private SharedPreferences through one process-wide instance
 * returned by get. Customization and AI config are stored as JSON strings, and the other values
 * are stored as primitives with defaults. Every getter re-reads storage, and every setter commits
 * with apply, which updates memory at once and writes to disk in the background.
 */
package com.evsatra.buddy.core

import android.content.Context
import org.json.JSONObject

/** Local-only persistence for customization, placement, and service state. */
class BuddyPrefs private constructor(context: Context) {
    /**
     * Holding the application context keeps the singleton from retaining an Activity.
     */
    private val prefs = context.applicationContext.getSharedPreferences("evsatra_buddy", Context.MODE_PRIVATE)

    var customization: BuddyCustomization
        get() = readCustomization()
        set(value) {
            // The stored copy is sanitized, but readCustomization does not re-sanitize on the way
            // back.
            prefs.edit().putString(KEY_CUSTOMIZATION, value.withSanitizedValues().toJson().toString()).apply()
        }

    /**
     * Each read parses the JSON again, including each call to hasApiKey.
     */
    var aiConfig: AiConfig
        get() = readAiConfig()
        set(value) {
            prefs.edit().putString(KEY_AI, value.toJson().toString()).apply()
        }

    var buddyFractionX: Float
        get() = prefs.getFloat(KEY_X, 0.78f)
        set(value) = prefs.edit().putFloat(KEY_X, value).apply()

    var buddyFractionY: Float
        get() = prefs.getFloat(KEY_Y, 0.52f)
        set(value) = prefs.edit().putFloat(KEY_Y, value).apply()

    var overlayShouldRun: Boolean
        get() = prefs.getBoolean(KEY_SHOULD_RUN, false)
        set(value) = prefs.edit().putBoolean(KEY_SHOULD_RUN, value).apply()

    var onboardingSeen: Boolean
        get() = prefs.getBoolean(KEY_ONBOARDING, false)
        set(value) = prefs.edit().putBoolean(KEY_ONBOARDING, value).apply()

    var lastReplySummary: String
        get() = prefs.getString(KEY_LAST_REPLY, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_LAST_REPLY, value).apply()

    /** AI mode preference; defaults to AUTOMATIC. */
    var aiMode: String
        get() = prefs.getString(KEY_AI_MODE, "AUTOMATIC").orEmpty()
        set(value) = prefs.edit().putString(KEY_AI_MODE, value).apply()

    /** AI strategy preference; defaults to SYNTHESIS. */
    var aiStrategy: String
        get() = prefs.getString(KEY_AI_STRATEGY, "SYNTHESIS").orEmpty()
        set(value) = prefs.edit().putString(KEY_AI_STRATEGY, value).apply()

    /** Daily AI call limit. */
    var aiDailyCallLimit: Int
        get() = prefs.getInt(KEY_AI_LIMIT, 0)
        set(value) = prefs.edit().putInt(KEY_AI_LIMIT, value).apply()

    /** Goal mode toggle; on by default. */
    var goalModeEnabled: Boolean
        get() = prefs.getBoolean(KEY_GOAL_MODE, true)
        set(value) = prefs.edit().putBoolean(KEY_GOAL_MODE, value).apply()

    private fun readCustomization(): BuddyCustomization {
        // A missing key yields DEFAULTS. runCatching also turns any parse failure into DEFAULTS,
        // so a corrupt value is silently ignored until it is overwritten.
        val raw = prefs.getString(KEY_CUSTOMIZATION, null) ?: return BuddyCustomization.DEFAULTS
        return runCatching { BuddyCustomization.fromJson(JSONObject(raw)) }
            .getOrDefault(BuddyCustomization.DEFAULTS)
    }

    private fun readAiConfig(): AiConfig {
        val raw = prefs.getString(KEY_AI, null) ?: return AiConfig.DEFAULTS
        return runCatching { AiConfig.fromJson(JSONObject(raw)) }
            .getOrDefault(AiConfig.DEFAULTS)
    }

    /**
     * Treats a whitespace-only key as absent.
     */
    fun hasApiKey(): Boolean = aiConfig.apiKey.isNotBlank()

    companion object {
        private const val KEY_CUSTOMIZATION = "customization"
        private const val KEY_AI = "ai_config"
        private const val KEY_X = "buddy_x"
        private const val KEY_Y = "buddy_y"
        private const val KEY_SHOULD_RUN = "overlay_should_run"
        private const val KEY_ONBOARDING = "onboarding_seen"
        private const val KEY_LAST_REPLY = "last_reply"
        private const val KEY_AI_MODE = "ai_mode"
        private const val KEY_AI_STRATEGY = "ai_strategy"
        private const val KEY_AI_LIMIT = "ai_daily_call_limit"
        private const val KEY_GOAL_MODE = "goal_mode_enabled"

        // Double-checked locking over a volatile field creates only one instance per process. Only
        // the first caller's context is used, and later contexts are ignored.
        @Volatile
        private var instance: BuddyPrefs? = null

        fun get(context: Context): BuddyPrefs = instance ?: synchronized(this) {
            instance ?: BuddyPrefs(context).also { instance = it }
        }
    }
}
