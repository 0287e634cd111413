/*
 * Keeps goals as a JSON array in one app-private file and re-reads the whole file on every query,
 * so each call returns freshly built Goal objects. Mutating methods take the lock, read the list,
 * change a copy or the fetched goal, then rewrite the entire file through save or write. Queries
 * build on active(), which keeps ACTIVE, WAITING and BLOCKED goals ordered by priority and then by
 * most recent progress; roots, stalled, findSimilar and summary filter that list further.
 */
package com.evsatra.buddy.goal

import android.content.Context
import com.evsatra.buddy.util.keepAside
import org.json.JSONArray
import java.io.File
import java.util.Locale

/**
 * Persistent goal store — JSON file under app-private files.
 */
class GoalStore(context: Context) {
    private val file = File(context.filesDir, "goals.json")
    /**
     * Monitor held around each read-modify-write in this instance; JVM monitors are reentrant, so
     * save can call all() while already holding it.
     */
    private val lock = Any()

    fun all(): List<Goal> = synchronized(lock) { read() }

    fun active(): List<Goal> = all().filter {
        it.status == GoalStatus.ACTIVE || it.status == GoalStatus.WAITING || it.status == GoalStatus.BLOCKED
    }.sortedWith(compareByDescending<Goal> { it.priority }.thenByDescending { it.lastProgressAt })

    fun byId(id: String): Goal? = all().firstOrNull { it.id == id }

    fun roots(): List<Goal> = active().filter { it.parentId.isBlank() }

    fun childrenOf(id: String): List<Goal> = all().filter { it.parentId == id }

    /**
     * Replaces a goal with the same id in place, otherwise inserts it at the front of the list;
     * updatedAt is stamped on the caller's own object.
     */
    fun save(goal: Goal) = synchronized(lock) {
        goal.updatedAt = System.currentTimeMillis()
        val list = all().toMutableList()
        val i = list.indexOfFirst { it.id == goal.id }
        if (i >= 0) list[i] = goal else list.add(0, goal)
        write(list)
    }

    /**
     * Children of the deleted goal are kept but lose their parent link, so active ones then show
     * up in roots().
     */
    fun delete(id: String) = synchronized(lock) {
        val list = all().filterNot { it.id == id }
            .map { if (it.parentId == id) it.copy(parentId = "") else it }
        write(list)
    }

    fun stalled(days: Int = 7): List<Goal> = active().filter { it.isStalled(days = days) }

    /** Simple token-overlap fuzzy match (0..1). */
    fun findSimilar(text: String): Goal? {
        val a = tokens(text)
        if (a.isEmpty()) return null
        return active().mapNotNull {
            val b = tokens(it.title + " " + it.outcome)
            // Jaccard overlap: query tokens {learn, kotlin, coroutines} against goal tokens
            // {kotlin, coroutines} give 2/3 ≈ 0.67, which passes, while one shared token out of
            // three gives 0.33 and is rejected.
            val score = a.intersect(b).size.toDouble() / a.union(b).size.coerceAtLeast(1)
            if (score >= 0.34) it to score else null
        }.maxByOrNull { it.second }?.first
    }

    fun markProgress(id: String, evidence: String = ""): Unit = synchronized(lock) {
        // Changes go to a freshly read copy and reach the file only through save; ACHIEVED and
        // ABANDONED goals are left untouched.
        val g = byId(id) ?: return
        if (g.status == GoalStatus.ACHIEVED || g.status == GoalStatus.ABANDONED) return
        g.lastProgressAt = System.currentTimeMillis()
        if (g.status == GoalStatus.BLOCKED) g.status = GoalStatus.ACTIVE
        // Non-blank evidence clears all blockers; blank evidence only stamps progress and
        // unblocks.
        if (evidence.isNotBlank()) g.blockers.clear()
        save(g)
    }

    // ═══════════════════════ Outcome verification ═══════════════════════

    /** Add a concrete, observable milestone to a goal. */
    fun addMilestone(id: String, title: String): Milestone? = synchronized(lock) {
        val g = byId(id) ?: return null
        val m = Milestone(title = title)
        g.milestones.add(m)
        g.lastProgressAt = System.currentTimeMillis()
        save(g)
        return m
    }

    /**
     * Mark a milestone's outcome with optional evidence.
     * Returns true if updated.
     */
    fun setMilestone(id: String, milestoneId: String, state: OutcomeState, evidence: String = ""): Boolean = synchronized(lock) {
        // Unlike markProgress, this also updates ACHIEVED or ABANDONED goals; blank evidence keeps
        // the milestone's earlier evidence.
        val g = byId(id) ?: return false
        val m = g.milestones.firstOrNull { it.id == milestoneId } ?: return false
        m.state = state
        if (evidence.isNotBlank()) m.evidence = evidence.take(500)
        m.updatedAt = System.currentTimeMillis()
        g.lastProgressAt = System.currentTimeMillis()
        if (g.status == GoalStatus.BLOCKED) g.status = GoalStatus.ACTIVE
        save(g)
        return true
    }

    /** Concise board of the top active goals. */
    fun summary(limit: Int = 6): String {
        val rows = active().take(limit)
        if (rows.isEmpty()) return "No active goals."
        return rows.joinToString("\n") { g ->
            "- [${g.status.label}] ${g.title} (${g.progressLabel()}, priority ${g.priority})" +
                if (g.outcome.isNotBlank()) " — outcome: ${g.outcome.take(140)}" else ""
        }
    }

    // ── internals ──────────────────────────────────────────────────────────

    private fun read(): List<Goal> {
        if (!file.exists()) return emptyList()
        // A missing or unparsable file reads as no goals; an unparsable one is first kept as
        // goals.json.bad, so the next write does not erase what it held.
        return runCatching {
            val arr = JSONArray(file.readText())
            (0 until arr.length()).map { i -> Goal.fromJson(arr.getJSONObject(i)) }
        }.getOrElse { file.keepAside(); emptyList() }
    }

    private fun write(goals: List<Goal>) {
        runCatching {
            val arr = JSONArray().apply { goals.forEach { put(it.toJson()) } }
            file.writeText(arr.toString())
        }
    }

    /**
     * Non-ASCII letters act as separators and words of two letters or fewer are dropped, so "go to
     * NYC" yields only {nyc}.
     */
    private fun tokens(text: String): Set<String> = text.lowercase(Locale.US)
        .split(Regex("[^a-z0-9]+"))
        .filter { it.length > 2 && it !in STOP_WORDS }
        .toSet()

    companion object {
        private val STOP_WORDS = setOf(
            "the", "and", "for", "with", "that", "this", "from", "your", "you", "are", "was",
            "have", "has", "can", "will", "would", "should", "about", "into", "them", "they",
            "what", "when", "where", "which", "how", "want", "need", "help", "more", "some",
        )
    }
}
