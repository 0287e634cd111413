package com.evsatra.buddy.studio

/** One file the plan intends to change, and one line about why. */
data class StudioEdit(
    val path: String,
    /** create | modify. */
    val action: String,
    val why: String = "",
) {
    /**
     * Any action other than create, including a misspelling, counts as modify.
     */
    val creates: Boolean get() = action.equals("create", ignoreCase = true)
}
