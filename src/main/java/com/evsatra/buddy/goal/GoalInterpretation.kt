package com.evsatra.buddy.goal

/** The deep interpretation the model produces for a goal-driven request. */
data class GoalInterpretation(
    val kind: RequestKind = RequestKind.ANSWER,
    val intent: String = "",
    val desiredOutcome: String = "",
    val goalTitle: String = "",
    val why: String = "",
    val successDefinition: String = "",
    val metricName: String = "",
    val metricUnit: String = "",
    val metricTarget: Double = 0.0,
    val metricBaseline: Double = 0.0,
    val constraints: List<String> = emptyList(),
    val missingInfo: List<String> = emptyList(),
    val assumptions: List<String> = emptyList(),
    val mode: GoalMode = GoalMode.EXECUTE,
    val clarifyingQuestion: String = "",
    val optimizations: List<String> = emptyList(),
    val risks: List<String> = emptyList(),
    val strategies: List<StrategyOption> = emptyList(),
    val chosenStrategy: String = "",
    val suggestedSteps: List<String> = emptyList(),
    val linkedGoalId: String = "",
    /** Set when Buddy moved off the literal ask. */
    val changedFromLiteral: String = "",
) {
    /** The strategy the model recommends, by name, or the highest-scoring one as a safe fallback. */
    fun bestStrategy(): StrategyOption? =
        strategies.firstOrNull { it.name.equals(chosenStrategy, ignoreCase = true) }
            ?: strategies.maxByOrNull { it.score() }
}
