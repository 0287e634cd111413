/*
 * Holds the buddy's look and behaviour settings as an immutable value and round-trips them through
 * org.json. toJson writes every field under its property name, with enums as their names and
 * floats widened to double. fromJson reads them back, uses the default for any missing or
 * unreadable key, then clamps the numbers through withSanitizedValues.
 */
package com.evsatra.buddy.core

import org.json.JSONObject

/**
 * Colour literals above 0x7FFFFFFF need toInt(), so the default colours are stored as negative
 * Ints.
 */
data class BuddyCustomization(
    val modelId: String = "evsatra_core_v1",
    val scale: Float = 1f,
    val movementMode: MovementMode = MovementMode.FLOAT_IDLE,
    val moveSpeedDpPerSec: Float = 70f,
    val hitRadiusDp: Float = 62f,
    val autoHideWhenKeyboardOpen: Boolean = true,
    val hideOnScreenOff: Boolean = true,
    val personality: Personality = Personality.COMPANION,
    val bodyColor: Int = 0xFFE9F6FF.toInt(),
    val accentColor: Int = 0xFF2BD4F0.toInt(),
    val speakReplies: Boolean = false,
    val lookAtTouches: Boolean = true
) {
    // Clamps the numeric settings into their supported ranges.
    fun withSanitizedValues(): BuddyCustomization = copy(
        scale = scale.coerceIn(0.45f, 2.4f),
        moveSpeedDpPerSec = moveSpeedDpPerSec.coerceIn(10f, 260f),
        hitRadiusDp = hitRadiusDp.coerceIn(28f, 140f)
    )

    fun toJson(): JSONObject = JSONObject().apply {
        put("modelId", modelId)
        // fromJson reads these doubles back with optDouble and narrows them to Float.
        put("scale", scale.toDouble())
        put("movementMode", movementMode.name)
        put("moveSpeedDpPerSec", moveSpeedDpPerSec.toDouble())
        put("hitRadiusDp", hitRadiusDp.toDouble())
        put("autoHideWhenKeyboardOpen", autoHideWhenKeyboardOpen)
        put("hideOnScreenOff", hideOnScreenOff)
        put("personality", personality.name)
        put("bodyColor", bodyColor)
        put("accentColor", accentColor)
        put("speakReplies", speakReplies)
        put("lookAtTouches", lookAtTouches)
    }

    companion object {
        /**
         * Every fallback in fromJson comes from this instance, so changing a constructor default
         * also changes what is loaded for an absent key.
         */
        val DEFAULTS = BuddyCustomization()

        fun fromJson(json: JSONObject): BuddyCustomization {
            val d = DEFAULTS
            // valueOf throws on a name that matches no constant; runCatching turns that into the
            // default mode instead of failing the load.
            val mode = runCatching {
                MovementMode.valueOf(json.optString("movementMode", d.movementMode.name))
            }.getOrDefault(d.movementMode)
            val p = runCatching {
                Personality.valueOf(json.optString("personality", d.personality.name))
            }.getOrDefault(d.personality)
            // toJson does not clamp, so out-of-range saved values are fixed only here. For
            // example, a stored scale of 5.0 loads as 2.4, and a hitRadiusDp of 10 loads as 28.
            return BuddyCustomization(
                modelId                = json.optString("modelId", d.modelId),
                scale                  = json.optDouble("scale", d.scale.toDouble()).toFloat(),
                movementMode           = mode,
                moveSpeedDpPerSec      = json.optDouble("moveSpeedDpPerSec", d.moveSpeedDpPerSec.toDouble()).toFloat(),
                hitRadiusDp            = json.optDouble("hitRadiusDp", d.hitRadiusDp.toDouble()).toFloat(),
                autoHideWhenKeyboardOpen = json.optBoolean("autoHideWhenKeyboardOpen", d.autoHideWhenKeyboardOpen),
                hideOnScreenOff        = json.optBoolean("hideOnScreenOff", d.hideOnScreenOff),
                personality            = p,
                bodyColor              = json.optInt("bodyColor", d.bodyColor),
                accentColor            = json.optInt("accentColor", d.accentColor),
                speakReplies           = json.optBoolean("speakReplies", d.speakReplies),
                lookAtTouches          = json.optBoolean("lookAtTouches", d.lookAtTouches)
            ).withSanitizedValues()
        }
    }
}
