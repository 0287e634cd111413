/*
 * Keeps a capped list of learned user traits in one JSON file and ranks them for prompts. Chat
 * text goes through observe, which classifies it by marker phrases, finds the most similar trait
 * of the same category and either strengthens it or inserts a new one. recordOutcome and
 * recordGoal add task and goal evidence the same way, and usable and profile score and format the
 * stored traits. Every mutation reads the whole file, edits the list in memory and rewrites the
 * whole file while holding lock.
 */
package com.evsatra.buddy.goal

import android.content.Context
import com.evsatra.buddy.util.keepAside
import java.io.File
import java.util.Locale
import org.json.JSONArray

/**
 * Local, inspectable user model.
 *
 * Traits are learned from chat statements, task outcomes and goals, and are
 * persisted as JSON in the app's files directory.
 */
class UserModelStore(context: Context) {
    private val file = File(context.filesDir, "user_model.json")
    /**
     * Guards each read-modify-write of the file; methods that already hold it call all(), which
     * takes it again, and this works because JVM monitors are reentrant.
     */
    private val lock = Any()

    fun all(): List<UserTrait> = synchronized(lock) { read() }

    /**
     * Mutates the trait object inside the freshly read list and rewrites the whole list; returns
     * false for an unknown id, otherwise whether the write succeeded.
     */
    fun setPinned(id: String, pinned: Boolean): Boolean = synchronized(lock) {
        val list = all().toMutableList()
        val index = list.indexOfFirst { it.id == id }
        if (index < 0) return false
        list[index].pinned = pinned
        write(list)
    }

    fun forget(id: String) = synchronized(lock) {
        write(all().filterNot { it.id == id })
    }

    fun clear() = synchronized(lock) { write(emptyList()) }

    fun counts(): Map<TraitCategory, Int> {
        // Every category starts at zero, so categories with no traits still appear in the map.
        val map = TraitCategory.values().associateWith { 0 }.toMutableMap()
        all().forEach { trait -> map[trait.category] = (map[trait.category] ?: 0) + 1 }
        return map
    }

    fun observe(text: String, source: String = "chat"): UserTrait? {
        val clean = text.trim().replace(Regex("\\s+"), " ")
        // Text is whitespace-collapsed before the 8 to 500 character check, so padding alone never
        // passes it.
        if (clean.length < 8 || clean.length > 500) return null
        val lower = clean.lowercase(Locale.US)
        // Classification and scope detection run before taking the lock because they use only the
        // text.
        val category = classify(lower) ?: return null
        val explicitCommand = EXPLICIT_MARKERS.any { lower.contains(it) }
        val scope = detectScope(lower)
        return synchronized(lock) {
            val now = System.currentTimeMillis()
            val list = all().toMutableList()
            val existing = list
                .filter { it.category == category }
                .maxByOrNull { similarity(it.statement, clean) }
            // Only the single most similar trait in the same category is considered, and it counts
            // as a restatement at Jaccard 0.55 or more.
            if (existing != null && similarity(existing.statement, clean) >= 0.55) {
                existing.evidenceCount += 1
                // Repeated plain evidence climbs 0.50, 0.60, 0.70 and so on and stops at the 0.95
                // cap; explicit wording adds 0.15 instead.
                existing.confidence = (existing.confidence + if (explicitCommand) 0.15 else 0.10).coerceAtMost(0.95)
                existing.lastSeen = now
                // Explicit restatements leave the pin state unchanged.
                if (explicitCommand) existing.pinned = existing.pinned
                write(list)
                existing
            } else {
                val trait = UserTrait(
                    category = category,
                    statement = clean.take(260),
                    scope = scope,
                    confidence = if (explicitCommand) 0.80 else 0.50,
                    evidenceCount = 1,
                    source = source
                )
                // read() returns traits newest first, so inserting at the head and removing from
                // the tail drops the entries that come last in that order once the list exceeds
                // MAX_TRAITS.
                list.add(0, trait)
                while (list.size > MAX_TRAITS) list.removeAt(list.lastIndex)
                write(list)
                trait
            }
        }
    }

    fun recordOutcome(goalTitle: String, achieved: Boolean, note: String) {
        val statement = if (achieved) {
            "Made progress on \"${goalTitle.take(90)}\": ${note.take(140)}"
        } else {
            "Attempt on \"${goalTitle.take(90)}\" did not work: ${note.take(140)}"
        }
        synchronized(lock) {
            val list = all().toMutableList()
            // Only PROGRESS traits are matched as duplicates, whichever outcome is recorded; a new
            // trait is PROGRESS on success and FEEDBACK otherwise.
            val dup = list.firstOrNull {
                it.category == TraitCategory.PROGRESS &&
                    similarity(it.statement, statement) >= 0.55
            }
            if (dup != null) {
                dup.evidenceCount += 1
                dup.confidence = (dup.confidence + 0.10).coerceAtMost(0.95)
                dup.lastSeen = System.currentTimeMillis()
            } else {
                list.add(
                    0,
                    UserTrait(
                        category = if (achieved) TraitCategory.PROGRESS else TraitCategory.FEEDBACK,
                        statement = statement,
                        confidence = 0.70,
                        evidenceCount = 1,
                        source = "task"
                    )
                )
            }
            while (list.size > MAX_TRAITS) list.removeAt(list.lastIndex)
            write(list)
        }
    }

    fun recordGoal(title: String) {
        synchronized(lock) {
            val list = all().toMutableList()
            // The raw title is compared with stored statements, which carry the words "Working
            // toward", and those words count in the similarity union.
            val dup = list.firstOrNull {
                it.category == TraitCategory.GOAL && similarity(it.statement, title) >= 0.60
            }
            if (dup != null) {
                // A repeated goal bumps evidence and lastSeen but leaves confidence unchanged.
                dup.evidenceCount += 1
                dup.lastSeen = System.currentTimeMillis()
            } else {
                list.add(
                    0,
                    UserTrait(
                        category = TraitCategory.GOAL,
                        statement = "Working toward: ${title.take(140)}",
                        confidence = 0.75,
                        evidenceCount = 1,
                        source = "goal"
                    )
                )
            }
            write(list)
        }
    }

    fun usable(query: String = "", limit: Int = 8): List<UserTrait> {
        val terms = tokens(query)
        return all()
            .filter { it.usable() }
            .map { trait ->
                var score = trait.confidence + if (trait.pinned) 0.4 else 0.0
                if (terms.isNotEmpty()) {
                    val haystack = "${trait.statement} ${trait.scope}".lowercase(Locale.US)
                    score += terms.count { it in haystack } * 0.15
                }
                if (trait.category == TraitCategory.PREFERENCE) score += 0.1
                trait to score
            }
            .sortedByDescending { it.second }
            .take(limit)
            .map { it.first }
    }

    fun profile(query: String = ""): String {
        val traits = usable(query, 8)
        if (traits.isEmpty()) {
            return "No validated user model yet. Learn from explicit preferences and repeated evidence."
        }
        return buildString {
            // groupBy keeps the order in which each category first appears, so categories are
            // listed by their highest-scoring trait.
            traits.groupBy { it.category }.forEach { (category, items) ->
                append(category.label).append(": ")
                append(items.joinToString("; ") { it.statement.take(150) })
                append('\n')
            }
            append("(The user can view, pin or delete every item in Setup → About you.)")
        }.trim()
    }

    private fun classify(lower: String): TraitCategory? {
        // Checks run in priority order, so "actually i prefer short answers" becomes FEEDBACK
        // because it starts with "actually". Correction markers must begin the text, while the
        // other marker lists may appear anywhere in it.
        if (CORRECTION_MARKERS.any { lower.startsWith(it) } ||
            lower.contains("not what i") || lower.contains("that's wrong") ||
            lower.contains("instead of")
        ) return TraitCategory.FEEDBACK
        if (PREFERENCE_MARKERS.any { lower.contains(it) }) return TraitCategory.PREFERENCE
        if (WORK_MARKERS.any { lower.contains(it) }) return TraitCategory.WORK_PATTERN
        if (KNOWLEDGE_MARKERS.any { lower.contains(it) }) return TraitCategory.KNOWLEDGE
        if (GOAL_MARKERS.any { lower.contains(it) }) return TraitCategory.GOAL
        return null
    }

    /**
     * SCOPES keeps insertion order and the first matching scope wins, so text mentioning "price"
     * becomes shopping rather than money.
     */
    private fun detectScope(lower: String): String =
        SCOPES.entries.firstOrNull { (_, words) -> words.any { lower.contains(it) } }?.key
            ?: "general"

    private fun similarity(a: String, b: String): Double {
        val left = tokens(a)
        val right = tokens(b)
        if (left.isEmpty() || right.isEmpty()) return 0.0
        return left.intersect(right).size.toDouble() / left.union(right).size.toDouble()
    }

    /**
     * Splitting on anything outside a-z0-9 breaks contractions, so "don't" yields "don" and "t",
     * and the length filter then drops "t".
     */
    private fun tokens(text: String): Set<String> =
        text.lowercase(Locale.US)
            .split(Regex("[^a-z0-9]+"))
            .filter { it.length > 2 && it !in STOP_WORDS }
            .toSet()

    /**
     * A missing, corrupt or unreadable file reads as empty; a corrupt one is first kept as
     * user_model.json.bad, so the next write, which replaces it, loses none of it.
     * Entries come back sorted by lastSeen, newest first, not in file order.
     */
    private fun read(): List<UserTrait> {
        if (!file.exists()) return emptyList()
        return try {
            val array = JSONArray(file.readText())
            buildList(array.length()) {
                for (i in 0 until array.length()) add(UserTrait.fromJson(array.getJSONObject(i)))
            }.sortedByDescending { it.lastSeen }
        } catch (_: Throwable) {
            file.keepAside()
            emptyList()
        }
    }

    /**
     * Write failures are swallowed; the result tells whether the file was written.
     */
    private fun write(traits: List<UserTrait>): Boolean =
        runCatching {
            // The whole list replaces the file contents on every call, so the caller must pass the
            // complete list and not only the changes.
            file.writeText(JSONArray().apply { traits.forEach { put(it.toJson()) } }.toString())
        }.isSuccess

    companion object {
        /**
         * Upper bound on stored traits that observe and recordOutcome enforce by trimming from the
         * tail.
         */
        private const val MAX_TRAITS = 120
        /**
         * Trailing spaces in markers such as "stop " and "don't " require a following word, so
         * "stopwatch" does not match.
         */
        private val EXPLICIT_MARKERS = listOf(
            "always", "never", "from now on", "i prefer", "i like", "i hate", "stop ",
            "don't ", "do not ", "just give me", "instead"
        )
        private val CORRECTION_MARKERS = listOf("no,", "actually", "i meant", "that's not", "thats not", "wrong", "not quite")
        private val PREFERENCE_MARKERS = listOf(
            "i prefer", "i like", "i love", "i hate", "i want you to", "please always", "please never",
            "just give me", "too many options", "too long", "too short", "more detail", "less detail",
            "one recommendation", "bottom line"
        )
        private val WORK_MARKERS = listOf(
            "i usually", "i work best", "i tend to", "every morning", "every evening", "i start by",
            "my workflow", "i use ", "i don't use", "i avoid"
        )
        private val KNOWLEDGE_MARKERS = listOf(
            "i know", "i don't know", "i am new to", "i'm new to", "i have experience", "i've never",
            "i have never", "i studied", "i work in", "i'm learning"
        )
        private val GOAL_MARKERS = listOf(
            "i want to", "i need to", "i'm trying to", "i am trying to", "my goal", "i'm building",
            "i am building", "i plan to"
        )
        private val SCOPES = linkedMapOf(
            "shopping" to listOf("buy", "price", "shopping", "product", "deal"),
            "engineering" to listOf("code", "app", "build", "api", "architecture", "server"),
            "writing" to listOf("write", "draft", "email", "copy", "document", "report"),
            "research" to listOf("research", "source", "study", "compare", "analysis"),
            "money" to listOf("income", "money", "revenue", "budget", "cost", "price", "salary"),
            "travel" to listOf("travel", "flight", "hotel", "trip", "itinerary"),
            "health" to listOf("health", "workout", "sleep", "diet", "exercise"),
            "work" to listOf("job", "career", "client", "customer", "business", "team")
        )
        /**
         * Words of two letters or fewer are already removed by tokens, so this set only needs
         * longer filler words.
         */
        private val STOP_WORDS = setOf(
            "the", "and", "for", "with", "that", "this", "from", "your", "you", "are", "was",
            "have", "has", "can", "will", "would", "should", "about", "into", "them", "they",
            "what", "when", "where", "which", "how", "just", "really", "very", "please"
        )
    }
}
