package com.evsatra.buddy.ai.network

import android.content.Context
import com.evsatra.buddy.core.BuddyPrefs
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Counts model calls and characters per id for the current day, persisted to ai_usage.json. The
 * counters start again at zero when the local date changes; the daily limit compares
 * [todayTotal] with `BuddyPrefs.aiDailyCallLimit`.
 */
class AIUsageManager(context: Context) {

    private val appContext = context.applicationContext
    private val file = File(appContext.filesDir, "ai_usage.json")
    private val lock = Any()

    /** Adds one call of [chars] characters for [id]. */
    fun record(id: String, chars: Int) = synchronized(lock) {
        val ids = read()
        val entry = ids.optJSONObject(id) ?: JSONObject()
        ids.put(id, entry.put("calls", entry.optInt("calls") + 1).put("chars", entry.optLong("chars") + chars))
        file.writeText(JSONObject().put("day", today()).put("ids", ids).toString())
    }

    /** Calls made today for [id]. */
    fun today(id: String): Int = synchronized(lock) { read().optJSONObject(id)?.optInt("calls") ?: 0 }

    /** Calls made today over every id. */
    fun todayTotal(): Int = synchronized(lock) {
        val ids = read()
        ids.keys().asSequence().sumOf { ids.optJSONObject(it)?.optInt("calls") ?: 0 }
    }

    fun summary(): String {
        val (calls, chars) = synchronized(lock) {
            val ids = read()
            val all = ids.keys().asSequence().mapNotNull { ids.optJSONObject(it) }.toList()
            all.sumOf { it.optInt("calls") } to all.sumOf { it.optLong("chars") }
        }
        val limit = BuddyPrefs.get(appContext).aiDailyCallLimit
        return "$calls call(s) today · $chars chars · " + if (limit > 0) "limit $limit/day" else "no daily limit"
    }

    /** Today's counters by id; a missing, unreadable or older-day file reads as empty. */
    private fun read(): JSONObject {
        if (!file.exists()) return JSONObject()
        val root = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return JSONObject()
        return if (root.optString("day") == today()) root.optJSONObject("ids") ?: JSONObject() else JSONObject()
    }

    private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
}
