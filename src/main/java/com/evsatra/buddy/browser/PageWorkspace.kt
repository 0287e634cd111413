package com.evsatra.buddy.browser

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A small, recency-ordered working set of pages the buddy has opened and read, holding
 * their whitespace-collapsed text.
 *
 * Bounded by both a page cap and a per-page text cap.
 */
object PageWorkspace {
    private const val MAX_PAGES = 8
    private const val MAX_TEXT = 8_000
    private val pages = ArrayDeque<WorkspacePage>()
    private val lock = Any()

    fun remember(url: String, title: String, text: String) {
        if (url.isBlank() || url == "about:blank") return
        synchronized(lock) {
            // Whitespace is collapsed before the blank check and the cap, so MAX_TEXT counts
            // collapsed characters.
            val cleaned = text.replace(Regex("\\s+"), " ").trim()
            if (cleaned.isBlank()) return
            // Remembering a url again moves it to the front instead of adding a duplicate.
            pages.removeAll { it.url == url }
            pages.addFirst(WorkspacePage(url, title.ifBlank { url }, cleaned.take(MAX_TEXT), System.currentTimeMillis()))
            // Beyond MAX_PAGES the least recently remembered page is dropped.
            while (pages.size > MAX_PAGES) pages.removeLast()
        }
    }

    fun all(): List<WorkspacePage> = synchronized(lock) { pages.toList() }

    /** Finds a page by its 1-based index position, or by a case-insensitive url or title substring. */
    fun find(query: String): WorkspacePage? = synchronized(lock) {
        val trimmed = query.trim()
        if (trimmed.isEmpty()) return null
        val index = trimmed.toIntOrNull()
        // Only numbers in range count as an index. "9" with eight pages falls through to the
        // substring match.
        if (index != null && index in 1..pages.size) {
            return pages.elementAt(index - 1)
        }
        return pages.firstOrNull {
            it.url.contains(trimmed, ignoreCase = true) || it.title.contains(trimmed, ignoreCase = true)
        }
    }

    fun clear() = synchronized(lock) { pages.clear() }

    fun index(): String {
        // The snapshot is taken under the lock, so formatting runs without holding it.
        val list = all()
        if (list.isEmpty()) return "OK: the page working set is empty. Open a page or fetch a URL first."
        val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())
        return buildString {
            appendLine("OK: ${list.size} pages in the working set")
            list.forEachIndexed { i, p ->
                append("${i + 1}. ${p.title.take(90)} — ${p.url.take(120)} (${p.text.length} chars, ${fmt.format(Date(p.at))})\n")
            }
            append("Use pages_read with index or url for the full text.")
        }.trim()
    }
}
