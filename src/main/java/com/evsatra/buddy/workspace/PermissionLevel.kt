package com.evsatra.buddy.workspace

/**
 * The rank rises with each level, from READ at 1 to COMMIT at 4.
 */
enum class PermissionLevel(val label: String, val rank: Int) {
    READ("Read", 1),
    CREATE_EDIT("Create / edit", 2),
    EXECUTE("Execute", 3),
    COMMIT("Commit", 4);

    companion object {
        /** Case-insensitive lookup by name; unknown names fall back to READ. */
        fun fromName(raw: String): PermissionLevel =
            values().firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: READ
    }
}
