package com.evsatra.buddy.workspace

/** The outcome of a workspace operation. */
data class WorkspaceResult(
    val ok: Boolean,
    val message: String,
    val data: String = "",
    val uri: String = "",
    val undoToken: String = "",
) {
    /**
     * Only the status and message appear; data, uri and undoToken are left out.
     */
    fun render(): String = (if (ok) "OK: " else "ERROR: ") + message
}
