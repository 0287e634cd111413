package com.evsatra.buddy.core

import android.content.Context
import com.evsatra.buddy.util.keepAside
import org.json.JSONArray
import java.io.File

/**
 * Persists the rolling conversation transcript. Only the most recent
 * MAX_TURNS turns are kept.
 *
 * A small in-memory cache avoids re-reading the file on every call.
 */
class ConversationStore(context: Context) {

    private val file = File(context.filesDir, "conversation.json")
    private val lock = Any()
    private var cache: MutableList<Turn>? = null

    fun load(): List<Turn> = synchronized(lock) { ensureLoaded().toList() }

    fun append(turn: Turn) = synchronized(lock) {
        val list = ensureLoaded()
        list += turn
        // Drops the oldest turns first, so after any append the list holds at most MAX_TURNS
        // entries.
        while (list.size > MAX_TURNS) list.removeAt(0)
        writeToDisk(list)
    }

    fun clear() = synchronized(lock) {
        // Resetting the cache keeps later loads empty even if the write fails.
        cache = mutableListOf()
        writeToDisk(emptyList())
    }

    /** Render the last [limit] turns as a plain transcript for prompting. */
    fun transcript(limit: Int = 12): String {
        val turns = load().takeLast(limit)
        if (turns.isEmpty()) return "No earlier conversation."
        return turns.joinToString("\n") { t ->
            val who = when (t.role) {
                "assistant" -> "Buddy"
                "user" -> "User"
                else -> "Note"
            }
            "$who: ${t.text}"
        }
    }

    // --- internals ---

    private fun ensureLoaded(): MutableList<Turn> {
        // Once loaded, the cache is the source of truth; later changes to the file are not picked
        // up.
        cache?.let { return it }
        return readFromDisk().toMutableList().also { cache = it }
    }

    private fun readFromDisk(): List<Turn> {
        if (!file.exists()) return emptyList()
        // A malformed file reads as empty history, and is first kept as conversation.json.bad, so
        // the next append, which overwrites it, loses none of it.
        return runCatching {
            val arr = JSONArray(file.readText())
            val out = ArrayList<Turn>(arr.length())
            for (i in 0 until arr.length()) {
                out += Turn.fromJson(arr.getJSONObject(i))
            }
            out
        }.getOrElse { file.keepAside(); emptyList() }
    }

    private fun writeToDisk(turns: List<Turn>) {
        // Write failures are ignored; the cache keeps the new turns until the process ends.
        runCatching {
            val arr = JSONArray()
            for (t in turns) arr.put(t.toJson())
            file.writeText(arr.toString())
        }
    }

    companion object {
        private const val MAX_TURNS = 120
    }
}
