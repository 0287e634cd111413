package com.evsatra.buddy.goal

/** The modes of the goal engine. */
enum class GoalMode(val label: String) {
    /**
     * Default mode of GoalInterpretation when the model sets none.
     */
    EXECUTE("Execute"),
    OPTIMIZE("Optimize"),
    CLARIFY("Clarify"),
}
