/*
 * Finds installed launcher apps whose label or package name contains a keyword from a fixed table
 * of AI app families, caches the sorted matches for one minute, and opens a chosen package. detect
 * queries launcher activities and builds a lowercase "label package" string for each. It then tags
 * the app with the first family whose keyword occurs in that string, keeps one entry per package
 * and sorts the entries by label. open resolves the package's launch intent and starts it in a new
 * task.
 */
package com.evsatra.buddy.ai.network

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import java.util.Locale

class InstalledAIAppDetector(private val context: Context) {
    data class DetectedApp(val label: String, val packageName: String, val family: String)

    /**
     * Holds the last scan result; detect returns it unchanged while less than CACHE_MS has passed
     * since cachedAt.
     */
    @Volatile private var cache: List<DetectedApp> = emptyList()
    @Volatile private var cachedAt: Long = 0

    fun detect(force: Boolean = false): List<DetectedApp> {
        val now = System.currentTimeMillis()
        // cachedAt starts at 0, so the first call always scans; e.g. with cachedAt 10_000, now
        // 69_999 returns the cache and now 70_000 rescans.
        if (!force && now - cachedAt < CACHE_MS) return cache
        val pm = context.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // If the query fails, the result is an empty list, and that empty list is still cached for
        // a minute.
        val resolved = runCatching {
            pm.queryIntentActivities(intent, PackageManager.MATCH_ALL)
        }.getOrDefault(emptyList())
        val found = linkedMapOf<String, DetectedApp>()
        resolved.forEach { info ->
            val pkg = info.activityInfo?.packageName ?: return@forEach
            if (pkg == context.packageName) return@forEach
            // If the label cannot be loaded, the package name serves as the label.
            val label = runCatching { info.loadLabel(pm).toString() }.getOrDefault(pkg)
            val text = "$label $pkg".lowercase(Locale.US)
            // The first FAMILIES entry in insertion order wins, e.g. "chatgpt gemini helper"
            // becomes ChatGPT; apps that match no keyword are dropped.
            val family = FAMILIES.entries.firstOrNull { entry ->
                entry.value.any { text.contains(it) }
            }?.key ?: return@forEach
            // A package with several launcher activities is kept once, with the label of its first
            // activity.
            found.putIfAbsent(pkg, DetectedApp(label, pkg, family))
        }
        cache = found.values.sortedBy { it.label.lowercase(Locale.US) }
        cachedAt = now
        return cache
    }

    fun open(packageName: String): Boolean {
        // Returns false when the package has no launch intent or when startActivity throws.
        val intent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return false
        // This flag is needed to start an activity from a Context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return runCatching { context.startActivity(intent); true }.getOrDefault(false)
    }

    companion object {
        private const val CACHE_MS = 60_000L
        private val FAMILIES = linkedMapOf(
            "ChatGPT" to listOf("chatgpt", "openai"),
            "Gemini" to listOf("gemini", "google.android.apps.bard"),
            "Grok" to listOf("grok", "x.ai"),
            "Claude" to listOf("claude", "anthropic"),
            "Copilot" to listOf("copilot", "microsoft.copilot"),
            "Perplexity" to listOf("perplexity"),
            "DeepSeek" to listOf("deepseek"),
            "Mistral" to listOf("mistral", "le chat"),
            "Qwen" to listOf("qwen", "tongyi"),
            "Local AI" to listOf("ollama", "lm studio", "llamafile", "pocketpal", "mllm")
        )
    }
}
