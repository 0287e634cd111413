package com.evsatra.buddy.mesh

/**
 * The roles of the agent team. Each role can be routed to its own model (ProviderStore persists
 * the routing by [name]); [label] is the display name and [systemHint] the role's line in the step
 * system prompt. Declaration order is the order of the routing spinners.
 */
enum class AgentRole(val label: String, val systemHint: String) {
    PLANNER("Planner", "Break the goal into a few measurable steps, each with the engine and tools it needs."),
    RESEARCHER("Researcher", "Search and read sources, extract the relevant facts and cite the URL of every claim."),
    OPERATOR("Operator", "Act on apps, pages and the device with tools, one action at a time, checking each result."),
    SYNTHESIZER("Synthesizer", "Combine the evidence gathered so far into a clear, direct answer without inventing facts."),
    REVIEWER("Reviewer", "Judge the work against the goal and point out gaps, risks and better strategies."),
    VERIFIER("Verifier", "Check the result against the success criteria using only the evidence given."),
}
