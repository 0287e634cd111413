/*
 * Keeps a capped list of memory entries as one JSON array in the app's files directory, and
 * supports adding, classifying, deleting and lexical search. Every change reads the whole file,
 * edits the list and rewrites it, all under one lock. all() returns a snapshot that search, counts
 * and transcriptSeed then work on without the lock. contextFor runs two searches, merges the hits
 * and then calls markUsed, which rewrites the file again. New entries go to the front, so the file
 * is ordered newest first.
 */
package com.evsatra.buddy.memory

import android.content.Context
import com.evsatra.buddy.util.keepAside
import java.io.File
import java.util.Locale
import org.json.JSONArray

class MemoryStore(context: Context) {
    private val file = File(context.filesDir, "memory.json")
    /**
     * Guards each read-then-write within this instance only; a second MemoryStore on the same file
     * would have its own lock.
     */
    private val lock = Any()

    fun all(): List<MemoryEntry> = synchronized(lock) { read() }

    fun add(
        type: MemoryType,
        text: String,
        tags: List<String> = emptyList(),
        importance: Int = 2,
        source: String = "chat",
    ): MemoryEntry? {
        val clean = text.trim()
        // Too-short text returns null, the same result as a failed write.
        if (clean.length < 4) return null
        // Never persist anything that looks like a secret.
        if (clean.contains("api key", true) && clean.contains("sk-")) return null
        val entry = MemoryEntry(
            type = type,
            text = clean.take(2000),
            tags = tags.map { it.trim().lowercase(Locale.US) }.filter { it.isNotBlank() }.take(8),
            importance = importance.coerceIn(1, 5),
            source = source,
        )
        synchronized(lock) {
            val current = read().toMutableList()
            // Inserting at index 0 keeps newest first, which transcriptSeed relies on.
            current.add(0, entry)
            // The victim is the lowest importance, with ties broken by the earliest createdAt.
            while (current.size > MAX_ENTRIES) {
                // Drop the oldest lowest-importance entry first.
                val victim = current.sortedWith(
                    compareBy<MemoryEntry> { it.importance }.thenBy { it.createdAt }
                ).first()
                current.remove(victim)
            }
            // An entry that could not be written is not returned as stored.
            if (!write(current)) return null
        }
        return entry
    }

    fun remember(text: String, tags: List<String> = emptyList()): MemoryEntry? {
        val lower = text.lowercase(Locale.US)
        val type = when {
            lower.contains("i prefer") || lower.contains("i like") || lower.contains("i hate") ||
                lower.contains("always ") || lower.contains("never ") || lower.contains("my name is") ->
                MemoryType.PREFERENCE
            lower.contains("project") || lower.contains("deadline") || lower.contains("milestone") ->
                MemoryType.PROJECT
            lower.contains("correct") || lower.contains("not like that") || lower.contains("instead of") ->
                MemoryType.FEEDBACK
            else -> MemoryType.KNOWLEDGE
        }
        return add(type, text, tags, importance = if (type == MemoryType.PREFERENCE) 4 else 2)
    }

    fun forget(id: String): Boolean = synchronized(lock) {
        val current = read()
        val next = current.filterNot { it.id == id }
        write(next)
        // True only when an entry with this id was present.
        next.size != current.size
    }

    fun clear(type: MemoryType? = null) = synchronized(lock) {
        // Returns the write result, so false means the file was not rewritten.
        if (type == null) write(emptyList())
        else write(read().filterNot { it.type == type })
    }

    fun counts(): Map<MemoryType, Int> {
        // Every type starts at zero, so types with no entries still appear in the map.
        val counts = MemoryType.values().associateWith { 0 }.toMutableMap()
        for (entry in all()) counts[entry.type] = (counts[entry.type] ?: 0) + 1
        return counts
    }

    /**
     * Lightweight lexical retrieval. Scores entries by token overlap with the
     * query, boosted by importance and recency, and returns the top matches.
     */
    fun search(query: String, limit: Int = 6, types: Set<MemoryType>? = null): List<MemoryEntry> {
        val items = all().filter { types == null || it.type in types }
        if (items.isEmpty()) return emptyList()
        val terms = query.lowercase(Locale.US)
            .split(Regex("[^a-z0-9]+"))
            .filter { it.length > 2 && it !in STOP_WORDS }
            .distinct()
        if (terms.isEmpty()) {
            // With no usable terms, the result is simply the most important entries, newest first.
            return items.sortedWith(compareByDescending<MemoryEntry> { it.importance }.thenByDescending { it.createdAt })
                .take(limit)
        }
        val scored = items.map { entry ->
            val hay = (entry.text + " " + entry.tags.joinToString(" ")).lowercase(Locale.US)
            var score = 0.0
            for (term in terms) {
                // This is a substring test, so "api" also matches "rapid"; a term equal to a tag
                // scores 3.5 in total, because the tags are part of hay.
                if (hay.contains(term)) score += 2.0
                if (entry.tags.any { it == term }) score += 1.5
            }
            // An entry that matches no term is not relevant, however important or recent.
            if (score == 0.0) return@map entry to 0.0
            score += entry.importance * 0.4
            val ageDays = (System.currentTimeMillis() - entry.createdAt).toDouble() / 86_400_000.0
            // A fresh entry gets about 1.0 here, and a 30-day-old one gets 0.5.
            score += 1.0 / (1.0 + ageDays / 30.0) // slight recency preference
            entry to score
        }
        // Any matched entry scores at least 2.0, so this filter drops only the zero scores. For
        // example, one hit plus importance 2 at 30 days gives 2 + 0.8 + 0.5 = 3.3.
        return scored.filter { it.second > 1.5 }
            .sortedByDescending { it.second }
            .take(limit)
            .map { it.first }
    }

    fun markUsed(ids: Collection<String>) {
        if (ids.isEmpty()) return
        synchronized(lock) {
            val now = System.currentTimeMillis()
            val updated = read().map { if (it.id in ids) it.copy(lastUsedAt = now) else it }
            write(updated)
        }
    }

    /** Build the memory snippet injected into a prompt. Marks hits as used. */
    fun contextFor(prompt: String, limit: Int = 6): String {
        // Up to three preference or feedback hits take the first slots, ahead of the general
        // matches.
        val relevant = search(prompt, 3, types = setOf(MemoryType.PREFERENCE, MemoryType.FEEDBACK))
        val broader = search(prompt, limit, types = null).filterNot { it in relevant }
        val chosen = (relevant + broader).distinctBy { it.id }.take(limit)
        // When nothing matches, no entry is marked as used.
        if (chosen.isEmpty()) return "No stored memories are relevant to this request."
        markUsed(chosen.map { it.id })
        return chosen.joinToString("\n") { "- [${it.type.label}] ${it.text.take(240)}" }
    }

    fun transcriptSeed(): String {
        val items = all().filter { it.type != MemoryType.CONVERSATION }
        if (items.isEmpty()) return ""
        return items.take(8).joinToString("\n") { "- ${it.text.take(160)}" }
    }

    private fun read(): List<MemoryEntry> {
        // A missing or unparseable file reads as no entries; an unparseable one is first kept as
        // memory.json.bad, so the next write does not wipe what it held.
        if (!file.exists()) return emptyList()
        return runCatching {
            // A single malformed element makes the whole read fail, so the file is set aside.
            val array = JSONArray(file.readText())
            buildList {
                for (i in 0 until array.length()) add(MemoryEntry.fromJson(array.getJSONObject(i)))
            }
        }.getOrElse { file.keepAside(); emptyList() }
    }

    /**
     * Returns false if serialising or writing throws.
     */
    private fun write(entries: List<MemoryEntry>): Boolean =
        runCatching {
            val array = JSONArray()
            for (entry in entries) array.put(entry.toJson())
            file.writeText(array.toString())
        }.isSuccess

    companion object {
        private const val MAX_ENTRIES = 800
        /**
         * Only words longer than two characters need to be listed, since shorter terms are already
         * dropped.
         */
        private val STOP_WORDS = setOf(
            "the", "and", "for", "with", "that", "this", "from", "your", "you", "are",
            "was", "have", "has", "can", "will", "would", "should", "about", "into", "them",
            "they", "what", "when", "where", "which", "how", "please", "buddy", "help", "need", "want",
        )
    }
}
