/*
 * Formats the registry as text: a header with a ready count, one line per resource from
 * AiResource.line(), then the tool names or a note explaining why there are none.
 */
package com.evsatra.buddy.engine

/**
 * The Buddy view of the registry: tracked resources and the tools they expose.
 */
data class AiRegistryView(val resources: List<AiResource>, val tools: List<String>) {
    fun render(): String = buildString {
        // Only entries whose available flag is true count as ready, so 3 tracked entries with 2
        // available print "2 ready of 3 tracked".
        val ready = resources.filter { it.available }
        append("AI REGISTRY · ${ready.size} ready of ${resources.size} tracked\n\n")

        if (resources.isEmpty()) {
            append("Nothing has been acquired through this engine yet. ")
            append("Catalog shows what this device could run; Install runs the pipeline.\n")
        }
        resources.forEach { append("- ${it.line()}\n") }

        append("\nBUDDY TOOLS FROM THE REGISTRY\n")
        if (tools.isEmpty()) {
            append("- none: a verified library is importable but is not a chat tool, ")
            append("and a failed test never becomes a tool\n")
        } else {
            tools.forEach { append("- $it\n") }
        }
        append(
            "\nOnly verified, invocable resources appear as tools. Libraries and agent " +
                "frameworks are registered and used by scripts or as engine strategies."
        )
    }
}
