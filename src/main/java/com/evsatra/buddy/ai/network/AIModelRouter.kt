package com.evsatra.buddy.ai.network

import com.evsatra.buddy.ai.Adapters
import com.evsatra.buddy.ai.ModelAdapter
import com.evsatra.buddy.ai.ProviderConfig

/**
 * Smart router: turns the registry's connected models into concrete adapters
 * and chooses which model or models to use, one or several depending on the mode.
 * Ranks by capability fit, availability, health and usage load; prefers diversity
 * (different model kinds) when multiple are needed.
 */
class AIModelRouter(
    private val registry: AIProviderRegistry,
    private val health: AIModelHealthMonitor,
    private val usage: AIUsageManager
) {

    /** A ready-to-call adapter for a profile, built from its stored config. */
    fun adapter(profile: AIProviderProfile): ModelAdapter? =
        registry.configFor(profile.id)?.let { Adapters.create(it) }

    /** Pick the model(s) to use for this task under the given mode. */
    fun select(task: AITask, mode: AIMode, requestedIds: List<String> = emptyList(), maxModels: Int = 3): List<AIProviderProfile> {
        val candidates = registry.profiles().filter {
            it.enabled && it.source != AISource.INSTALLED_APP &&
                (it.status == AIStatus.CONNECTED || it.status == AIStatus.UNHEALTHY)
        }
        if (candidates.isEmpty()) return emptyList()
        // Clamped to 1..4, so maxModels of 0 gives one model and 10 gives four.
        val n = maxModels.coerceIn(1, 4)
        return when (mode) {
            // Keeps registry order, not request order; requested ids that are disabled, from an
            // installed app or not connected are dropped, so this can return an empty list.
            AIMode.DIRECTED -> candidates.filter { it.id in requestedIds.toSet() }.take(n)
            AIMode.SINGLE -> diverse(candidates, task, 1)
            AIMode.COLLABORATE -> diverse(candidates, task, n)
            // Two models unless the task is QUICK or only one candidate exists.
            AIMode.AUTOMATIC -> diverse(candidates, task, if (task != AITask.QUICK && candidates.size >= 2) 2 else 1)
        }
    }

    /** Best single model for a task among enabled, connected or unhealthy ones. */
    fun bestAvailable(task: AITask): AIProviderProfile? =
        registry.profiles().filter {
            // Unlike best and verifier, this also admits UNHEALTHY models, which score 27 below an
            // otherwise equal connected one.
            it.enabled && it.source != AISource.INSTALLED_APP &&
                (it.status == AIStatus.CONNECTED || it.status == AIStatus.UNHEALTHY)
        }.maxByOrNull { score(it, task) }

    /** The verifier model, excluding models already used. */
    fun verifier(exclude: Set<String>): AIProviderProfile? =
        registry.profiles()
            .filter { it.enabled && it.source != AISource.INSTALLED_APP && it.status == AIStatus.CONNECTED && it.id !in exclude }
            .maxByOrNull { score(it, AITask.ANALYSIS) }

    /** Best usable model for a task: connected and not excluded. */
    fun best(task: AITask, exclude: Set<String> = emptySet()): AIProviderProfile? =
        registry.profiles()
            .filter { it.enabled && it.source != AISource.INSTALLED_APP && it.status == AIStatus.CONNECTED && it.id !in exclude }
            .maxByOrNull { score(it, task) }

    /** Composite score: capability fit + status + health + load. Higher is better. */
    fun score(p: AIProviderProfile, task: AITask): Int {
        var s = 0
        if (p.supports(task)) s += 20
        s += p.capabilities.size
        if (p.status == AIStatus.CONNECTED) s += 12
        if (p.status == AIStatus.UNHEALTHY) s -= 15
        health.get(p.id)?.let { h ->
            s += if (h.lastOk) 4 else -4
            s -= h.consecutiveFailures * 3
        }
        // Integer division: 25 uses today costs 2 points, under 10 costs nothing.
        s -= usage.today(p.id) / 10
        if (p.source == AISource.LOCAL) s += 2
        if (task == AITask.QUICK && AICapability.FAST in p.capabilities) s += 8
        if (task == AITask.VISION && AICapability.VISION in p.capabilities) s += 10
        // Example: connected, supports the task, 3 capabilities, last check ok, 1 failure, 25 uses
        // gives 20+3+12+4-3-2 = 34.
        return s
    }

    /** Prefer a spread across distinct model kinds so
     *  collaborating models bring different lenses to the same problem. */
    private fun diverse(candidates: List<AIProviderProfile>, task: AITask, n: Int): List<AIProviderProfile> {
        // The sort is stable, so tied scores keep registry order.
        val ranked = candidates.sortedByDescending { score(it, task) }
        if (n <= 1) return ranked.take(1)
        val picked = mutableListOf<AIProviderProfile>()
        val kinds = mutableSetOf<String>()
        for (p in ranked) {
            if (picked.size >= n) break
            // After the top pick, only take task-capable models of a kind not yet picked.
            if (picked.isEmpty() || (p.supports(task) && p.kindLabel !in kinds)) { picked += p; kinds += p.kindLabel }
        }
        // Fill remaining slots regardless of kind to reach n.
        for (p in ranked) {
            if (picked.size >= n) break
            // Compares by id so the fill never adds a model twice; with fewer candidates than n,
            // fewer than n are returned.
            if (picked.none { it.id == p.id }) picked += p
        }
        return picked
    }
}
