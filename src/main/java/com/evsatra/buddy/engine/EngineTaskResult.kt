/*
 * Parses an engine task's JSON reply and formats it as plain text. `from` reads the top-level
 * fields, the evidence array and a nested verification object, which holds the framework failures,
 * the strategy and the note. `render` writes either a single error line or a header, the trimmed
 * answer, evidence, framework notes and the verification note. Missing keys fall back to org.json
 * defaults such as empty strings, false and zero, so `render` checks for blank fields.
 */
package com.evsatra.buddy.engine

import org.json.JSONObject

/**
 * The parsed result of an engine task. [render] turns it into text: the answer, one line per tool
 * in the evidence, and every framework note from the verification.
 */
data class EngineTaskResult(
    val ok: Boolean,
    val id: String,
    val strategy: String,
    val answer: String,
    val ms: Long,
    val evidence: List<EngineEvidence>,
    val failures: List<String>,
    val note: String,
    val error: String,
) {

    fun render(): String {
        val out = StringBuilder()
        // When ok is false only the error line is produced, with a fixed fallback message if error
        // is blank; the answer, evidence and notes are ignored.
        if (!ok) {
            out.append("ERROR: ").append(if (error.isBlank()) "the engine did not complete the task" else error).append('\n')
        } else {
            out.append("OK: task ").append(id)
                .append(" · strategy ").append(strategy)
                .append(" · ").append(ms).append(" ms\n\n")
            out.append(answer.trim()).append("\n\n")

            if (evidence.isNotEmpty()) {
                out.append("EVIDENCE\n")
                evidence.forEach { e ->
                    out.append("- ").append(e.tool).append(": ")
                    // Branch order matters: a non-blank skipped reason wins even when ok is true.
                    // Successful output is cut to 600 characters and failed output to 400, each
                    // line indented by two spaces.
                    when {
                        e.skipped.isNotBlank() -> out.append("skipped — ").append(e.skipped)
                        e.ok -> out.append("exit ").append(e.exitCode).append('\n')
                            .append(e.output.take(600).prependIndent("  "))
                        else -> out.append("failed, exit ").append(e.exitCode).append('\n')
                            .append(e.output.take(400).prependIndent("  "))
                    }
                    out.append('\n')
                }
            }

            if (failures.isNotEmpty()) {
                out.append("FRAMEWORK NOTES\n")
                failures.forEach { out.append("- ").append(it).append('\n') }
            }

            if (note.isNotBlank()) out.append("\nVERIFICATION\n").append(note)
        }
        // Trimming drops the blank lines left after the answer when no section follows it.
        return out.toString().trim()
    }

    companion object {
        fun from(json: JSONObject): EngineTaskResult {
            val evidence = buildList {
                val arr = json.optJSONArray("evidence")
                if (arr != null) for (i in 0 until arr.length()) {
                    // Array entries that are not JSON objects are dropped instead of failing the
                    // parse, and a missing exit_code becomes -1.
                    val e = arr.optJSONObject(i) ?: continue
                    add(
                        EngineEvidence(
                            tool = e.optString("tool"),
                            ok = e.optBoolean("ok"),
                            exitCode = e.optInt("exit_code", -1),
                            output = e.optString("output"),
                            skipped = e.optString("skipped"),
                        ),
                    )
                }
            }
            // A missing verification object is replaced by an empty one, so the reads below return
            // defaults rather than needing null checks.
            val verification = json.optJSONObject("verification") ?: JSONObject()
            val failures = buildList {
                val arr = verification.optJSONArray("framework_failures")
                if (arr != null) for (i in 0 until arr.length()) add(arr.optString(i))
            }
            // The strategy prefers verification.strategy_used and falls back to the top-level
            // strategy_used, so a reply carrying only the top-level "x" yields "x".
            return EngineTaskResult(
                ok = json.optBoolean("ok"),
                id = json.optString("id"),
                strategy = verification.optString("strategy_used", json.optString("strategy_used")),
                answer = json.optString("answer"),
                ms = json.optLong("ms"),
                evidence = evidence,
                failures = failures,
                note = verification.optString("note"),
                error = json.optString("error"),
            )
        }
    }
}
