package com.evsatra.buddy.util

/**
 * Rate limit for expensive refreshes, per key: [due] is true (and restarts the interval) when the
 * key has never run, was invalidated, or last ran at least intervalMs ago.
 */
class RefreshGate {
    private val lastRun = HashMap<String, Long>()

    fun due(key: String, intervalMs: Long): Boolean = synchronized(lastRun) {
        val now = System.currentTimeMillis()
        val last = lastRun[key]
        if (last != null && now - last < intervalMs) return false
        lastRun[key] = now
        true
    }

    /** Makes the next [due] for [key] true. */
    fun invalidate(key: String) {
        synchronized(lastRun) { lastRun.remove(key) }
    }
}
