/*
 * Keeps the assistant's skills as one JSON array in skills.json under the app's files directory,
 * and seeds that array with a fixed set of built-in skills. Every public read or change goes
 * through all(). It loads the file, appends any built-in skill whose id is absent, and writes the
 * result back, so callers see the built-ins alongside user skills. save, delete and recordRun then
 * rewrite the whole file from that list while holding the same lock. learn builds a new skill and
 * hands it to save.
 */
package com.evsatra.buddy.core

import android.content.Context
import org.json.JSONArray
import java.io.File
import java.util.Locale
import java.util.UUID

/**
 * The lock is per instance, so it only orders calls made through the same SkillStore object, even
 * if other instances use the same filesDir.
 */
class SkillStore(context: Context) {
    private val file = File(context.filesDir, "skills.json")
    /**
     * Guards each read-modify-write of the file. JVM monitors are reentrant, so save, delete and
     * recordRun can call all() while already holding this lock.
     */
    private val lock = Any()

    fun all(): List<Skill> = synchronized(lock) {
        val skills = read().toMutableList()
        val existingIds = skills.map(Skill::id).toMutableSet()
        // Built-ins are matched by id only. A stored skill that has a built-in id keeps its stored
        // fields instead of the default ones.
        val missingDefaults = defaults().filterNot { existingIds.contains(it.id) }
        // Writes only when something was appended, so plain reads do not rewrite a file that
        // already holds every built-in id.
        if (missingDefaults.isNotEmpty()) {
            // Built-ins go after stored skills. On first run, with no file, the list is exactly
            // defaults() in its declared order.
            skills += missingDefaults
            write(skills)
        }
        skills
    }

    fun save(skill: Skill) = synchronized(lock) {
        val skills = all().toMutableList()
        val index = skills.indexOfFirst { it.id == skill.id }
        // An existing id is replaced in place, which keeps its position and therefore its priority
        // in byTrigger. A new id is appended at the end.
        if (index >= 0) skills[index] = skill else skills.add(skill)
        write(skills)
    }

    fun delete(id: String) = synchronized(lock) {
        // An unknown id still rewrites the file, unchanged. For a built-in id the removal lasts
        // only until the next all(), which appends that skill again with its default fields.
        write(all().filterNot { it.id == id })
    }

    /**
     * This method takes no lock of its own; all() takes it. It scans in list order and returns the
     * first enabled skill that matches, so earlier skills win when triggers overlap. It returns
     * null when nothing matches.
     */
    fun byTrigger(text: String): Skill? = all().firstOrNull { it.enabled && it.matches(text) }

    fun recordRun(id: String) = synchronized(lock) {
        val skills = all().toMutableList()
        val index = skills.indexOfFirst { it.id == id }
        // An unknown id leaves the file untouched.
        if (index >= 0) {
            // copy keeps every other field. For example, a runCount of 4 becomes 5, and
            // updatedAtMillis is set to the current wall-clock time.
            skills[index] = skills[index].copy(
                runCount = skills[index].runCount + 1,
                updatedAtMillis = System.currentTimeMillis(),
            )
            write(skills)
        }
    }

    /**
     * Creates a user-authored skill triggered by its lower-cased name and saves it.
     */
    fun learn(name: String, description: String, prompt: String, steps: List<String>): Skill {
        // The id is "skill_" plus the first eight characters of a random UUID, which is its first
        // hex group. If that ever equals a stored id, save replaces the stored skill. The only
        // trigger is the name lowercased with Locale.US, so "Morning Run" is triggered by "morning
        // run".
        val skill = Skill(
            id = "skill_" + UUID.randomUUID().toString().take(8),
            name = name,
            description = description,
            prompt = prompt,
            triggers = listOf(name.lowercase(Locale.US)),
            approvalKinds = emptyList(),
            tools = emptyList(),
            steps = steps,
            inputHint = "free text goal",
            notify = "plain text report",
            validation = "The final answer must state what was done and what was verified.",
            errorPolicy = "Stop at the first blocked step and report exactly what failed.",
        )
        // Goes through save, so the new skill is appended after every existing skill and loses to
        // them in byTrigger when triggers overlap.
        save(skill)
        return skill
    }

    /**
     * Built-in skills, rebuilt on every call. Each entry's first argument is the id that all()
     * checks against stored skills. On first run, this list order also sets their priority in
     * byTrigger.
     */
    private fun defaults(): List<Skill> = listOf(
        Skill("skill_briefing", "Morning briefing",
            "What is on the phone and what needs attention right now",
            "Give me a short morning briefing: battery and connectivity, any unread notifications that matter, and the top three things I should do next. Use device_status and notification_summary first.",
            listOf("briefing", "catch me up", "what's happening", "morning update"),
            tools = listOf("device_status", "notification_summary"),
            validation = "Mention battery, connectivity and at least one concrete next action."),
        Skill("skill_research", "Research assistant",
            "Researches a subject and produces a sourced report",
            "Research the topic I give you. Run at least two web_search calls, open the most promising pages with fetch_url or browser_open, and answer with findings, conflicts and source URLs. Save the useful findings to memory.",
            listOf("research", "look up", "find out about", "report on"),
            tools = listOf("web_search", "fetch_url", "browser_open", "remember"),
            steps = listOf("Search the topic from at least two angles", "Open the strongest sources and extract the relevant claims",
                "Reconcile conflicts and note missing evidence", "Write the report with source URLs"),
            validation = "Every claim has a source URL; dates are stated."),
        Skill("skill_launcher", "Open an app", "Find an installed app by name and launch it",
            "The user wants an app opened. Use list_apps if unsure of the exact name, then launch_app. Confirm only after the tool reports success.",
            listOf("open app", "launch app", "start app"), tools = listOf("list_apps", "launch_app")),
        Skill("skill_price_tracker", "Price tracker",
            "Checks a product price and reports changes against your threshold",
            "Check the current price of the product I name. Open the product page with browser_open, extract the price with browser_read, and compare it with the threshold I gave. Report the price and whether it crossed the threshold.",
            listOf("price", "how much is", "cheaper", "track price"),
            tools = listOf("browser_open", "browser_read", "remember"),
            validation = "Report the exact price, currency and page URL.",
            inputs = mapOf("threshold" to "ask me")),
        Skill("skill_shopping", "Shopping assistant",
            "Compares options, specs, reviews and prices before you buy",
            "Compare the options I describe. For each candidate collect price, key specs and a review signal with web_search and browser tools. Do not buy anything. Return a short comparison and a recommendation.",
            listOf("compare", "which should i buy", "shopping", "best deal"),
            tools = listOf("web_search", "fetch_url", "browser_open", "browser_read"),
            validation = "At least two options compared with sources; no purchase performed."),
        Skill("skill_lead_research", "Lead researcher",
            "Collects permitted business information about a company",
            "Gather public information about the company I name: what it does, size, location, recent news and public contact channels. Only use public sources and never guess private contact data.",
            listOf("lead", "company research", "prospect", "who are they"),
            tools = listOf("web_search", "fetch_url")),
        Skill("skill_email", "Email assistant", "Drafts an email and sends it only with your approval",
            "Draft the email I describe. Show me the full draft first. Only after I explicitly approve, use the available messaging tools. If no email tool is configured, provide the draft and say plainly that sending is unavailable.",
            listOf("email", "draft a message", "write to"),
            tools = listOf("remember"), approvalKinds = listOf("approval:send"),
            validation = "A complete draft exists; sending requires approval."),
        Skill("skill_meeting", "Meeting assistant", "Turns meeting notes into decisions and follow-up tasks",
            "Read the notes I give you. Extract decisions, owners, deadlines and open questions. Then save the follow-ups to memory so I can ask for them later.",
            listOf("meeting", "minutes", "follow up", "action items"),
            tools = listOf("remember", "recall")),
        Skill("skill_form", "Form assistant", "Fills a web form from information you have approved",
            "Open the page, read its form fields with browser_read, and propose values from memory. Never enter passwords, card numbers or codes. Submit only after I approve the filled form.",
            listOf("fill the form", "fill out", "apply for"),
            tools = listOf("browser_open", "browser_read", "browser_act", "recall"),
            approvalKinds = listOf("approval:submit"), validation = "Show the proposed values before submitting."),
        Skill("skill_web_monitor", "Web monitor", "Watches a page and reports changes",
            "Open the page I name and capture its readable text and key numbers. Compare with the previous saved snapshot in memory and report what changed.",
            listOf("monitor", "watch this page", "any changes", "check the site"),
            tools = listOf("browser_open", "browser_read", "recall", "remember"),
            scheduleMinutes = 60),
        Skill("skill_travel", "Travel planner", "Compares flights, stays and routes into an itinerary",
            "Plan the trip I describe. Compare at least two options per leg using web research, and produce a day-by-day itinerary with prices, times and sources. Do not book anything.",
            listOf("travel", "flight", "hotel", "trip", "itinerary"),
            tools = listOf("web_search", "fetch_url", "browser_open"),
            validation = "Prices, dates and sources are stated; nothing is booked."),
        Skill("skill_document", "Document analyst", "Reads, compares and summarises documents",
            "Read the document or page I give you. Summarise the argument, extract the numbers that matter and list anything that is unclear or contradictory.",
            listOf("document", "summarise this", "summarize", "read this file"),
            tools = listOf("fetch_url", "browser_open", "browser_read", "remember")),
        Skill("skill_extractor", "Data extractor", "Extracts structured data from a page into a table",
            "Extract the structured records I ask for from the page. Return them as pipe-separated rows with a header, one record per line, and note the source URL.",
            listOf("extract", "scrape", "pull the data", "table of"),
            tools = listOf("browser_open", "browser_read", "browser_act"),
            notify = "pipe-separated table with header row"),
        Skill("skill_workflow", "Workflow builder", "Turns a repeated task into a saved reusable skill",
            "Watch how I do the task I describe, or use the steps in this conversation. Propose a reusable skill with a name, trigger phrases, tools and ordered steps. Save it only after I confirm.",
            listOf("make this a skill", "automate this", "save as workflow"),
            tools = listOf("create_skill", "list_skills")),
    )

    private fun read(): List<Skill> {
        // A missing file reads as empty, so all() returns and writes just the built-ins.
        if (!file.exists()) return emptyList()
        // Any failure, whether an unreadable file, malformed JSON or an exception from
        // Skill.fromJson, yields an empty list for the whole file rather than the records parsed
        // so far. The next all() then writes only the built-ins over that file.
        return runCatching {
            val array = JSONArray(file.readText())
            // Keeps file order, which is the order byTrigger searches.
            List(array.length()) { index -> Skill.fromJson(array.getJSONObject(index)) }
        }.getOrDefault(emptyList())
    }

    private fun write(skills: List<Skill>) {
        // Exceptions from serialising or writing are dropped, so callers get no signal. writeText
        // replaces the entire file, so every caller passes the complete list, never a partial one.
        runCatching {
            file.writeText(JSONArray().apply {
                skills.forEach { put(it.toJson()) }
            }.toString())
        }
    }
}
