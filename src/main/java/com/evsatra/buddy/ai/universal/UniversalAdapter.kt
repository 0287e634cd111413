package com.evsatra.buddy.ai.universal

/**
 * One way of reaching a kind of target. [probe] checks what the target really does, [call] runs
 * one prompt on a callable target, and [handoff] passes a prompt to the target's own UI.
 */
interface UniversalAdapter {
    val id: String
    val label: String
    val environment: UniversalEnvironment

    fun probe(target: UniversalTarget): ProbeOutcome

    fun call(target: UniversalTarget, prompt: String, system: String): CallOutcome

    /** Adapters without a UI to hand over to answer with an error that points at `universal ask`. */
    fun handoff(target: UniversalTarget, prompt: String): String =
        "ERROR: ${target.label} has no app or page to hand a prompt to. Use universal ask id=${target.id} instead."
}
