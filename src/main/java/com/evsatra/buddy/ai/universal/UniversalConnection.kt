/*
 * Holds one target's connection record and turns it into routing decisions, health text and JSON.
 * canAsk allows chat when the level is callable, or, because && binds before ||, when the level is
 * AUTHORIZED_BROWSER and the capabilities include CHAT. toJson and fromJson must stay in step,
 * since several keys are renamed on the way out.
 */
package com.evsatra.buddy.ai.universal

import org.json.JSONArray
import org.json.JSONObject

/**
 * Discovered or explicitly connected target, plus its observed health and
 * capabilities.
 */
data class UniversalConnection(
    val target: UniversalTarget,
    val status: UniversalStatus,
    val level: IntegrationLevel,
    val models: List<String> = emptyList(),
    val tools: List<String> = emptyList(),
    val capabilities: List<UniversalCapability> = emptyList(),
    val checkedAt: Long = 0L,
    val lastError: String = "",
    val latencyMs: Long = 0L,
    val connectedAt: Long = 0L,
    val callCount: Int = 0
) {
    /** Whether chat can be routed here. */
    fun canAsk(): Boolean =
        level.callable ||
            level == IntegrationLevel.AUTHORIZED_BROWSER &&
            UniversalCapability.CHAT in capabilities

    /**
     * One-line health summary built from the observed status, latency,
     * call count and last error.
     */
    fun healthLine(): String = when {
        // Both CONNECTED branches test lastError, which separates clean connections from erroring
        // ones; for example, 42 ms and 3 calls give "healthy · 42 ms · 3 call(s)".
        status == UniversalStatus.CONNECTED && lastError.isBlank() ->
            "healthy · $latencyMs ms · $callCount call(s)"

        status == UniversalStatus.CONNECTED && lastError.isNotBlank() ->
            "recovering · $lastError"

        else -> buildString {
            // Any other status shows its label, plus the error when one is present: DISCONNECTED
            // with "timeout" gives "Disconnected: timeout".
            append(status.label)
            if (lastError.isNotBlank()) {
                append(": ")
                append(lastError)
            }
        }
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("target", target.toJson())
        put("status", status.name)
        put("level", level.name)
        put("models", JSONArray(models))
        put("tools", JSONArray(tools))
        put("capabilities", JSONArray(capabilities.map { it.name }))
        // checkedAt is written as lastCheckedAt, and connectedAt as verifiedAt below; fromJson
        // reads these same keys, so renaming only one side loses the value.
        put("lastCheckedAt", checkedAt)
        put("lastError", lastError)
        put("latencyMs", latencyMs)
        put("verifiedAt", connectedAt)
        put("callCount", callCount)
    }

    companion object {
        /**
         * Returns null only when the target object is absent or UniversalTarget.fromJson rejects
         * it.
         */
        fun fromJson(json: JSONObject): UniversalConnection? {
            val targetJson = json.optJSONObject("target") ?: return null
            val target = UniversalTarget.fromJson(targetJson) ?: return null
            // Blank list entries and capabilities that fail to map are dropped, and missing arrays
            // or numbers become empty or zero, so a record holding only a target still loads.
            return UniversalConnection(
                target = target,
                status = UniversalStatus.from(json.optString("status")),
                level = IntegrationLevel.from(json.optString("level")),
                models = json.optJSONArray("models")?.let { array ->
                    (0 until array.length()).mapNotNull { idx ->
                        array.optString(idx).takeIf { it.isNotBlank() }
                    }
                }.orEmpty(),
                tools = json.optJSONArray("tools")?.let { array ->
                    (0 until array.length()).mapNotNull { idx ->
                        array.optString(idx).takeIf { it.isNotBlank() }
                    }
                }.orEmpty(),
                capabilities = json.optJSONArray("capabilities")?.let { array ->
                    (0 until array.length()).mapNotNull { idx ->
                        UniversalCapability.from(array.optString(idx))
                    }
                }.orEmpty(),
                checkedAt = json.optLong("lastCheckedAt", 0L),
                lastError = json.optString("lastError"),
                latencyMs = json.optLong("latencyMs", 0L),
                connectedAt = json.optLong("verifiedAt", 0L),
                callCount = json.optInt("callCount", 0)
            )
        }
    }
}
