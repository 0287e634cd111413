/*
 * Defines the capability areas as enum constants, each pairing a short label with a one-line
 * description of what that area covers.
 */
package com.evsatra.buddy.mesh

/** Every capability area the app advertises. */
enum class Capability(val label: String, val description: String) {
    /**
     * Declaration order sets each constant's ordinal and the order values() returns, so inserting
     * or reordering constants changes any listing or ordinal-based use.
     */
    RESEARCH("Autonomous web intelligence", "Search, read, follow links, compare and cite sources"),
    CROSS_TAB("Cross-page intelligence", "Hold several pages in one working set and compare them"),
    BROWSER_ACTIONS("Browser action engine", "Click, type, scroll, select, submit and navigate"),
    WORKFLOWS("Skills & workflow automation", "Reusable multi-step routines with validation and retries"),
    WORKSPACE("App & workspace intelligence", "Launch apps, read device context, act on notifications"),
    VISION("Visual computer intelligence", "Screenshot, accessibility tree, coordinate interaction"),
    AGENTS("Multi-agent intelligence", "Planner, researcher, operator, reviewer and verifier"),
    MEMORY("Persistent memory", "Preferences, projects, tasks, knowledge and feedback"),
    VOICE("Voice interface", "Speech in, speech out, interruption"),
    SECURITY("Permission intelligence", "Approval gates, audit trail, injection defence"),
    AUTOPILOT("Autonomous task management", "Scheduling, triggers, queues, recovery and history"),
    COMPANION("Companion experience", "The floating 3D character and its behaviour")
}
