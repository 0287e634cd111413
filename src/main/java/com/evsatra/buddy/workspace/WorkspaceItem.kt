/*
 * Describes a file or folder entry, renders it as a one-line summary, and round-trips it through
 * JSON under matching keys.
 */
package com.evsatra.buddy.workspace

import org.json.JSONObject
import java.util.Locale

/**
 * One entry in a workspace listing: a document file or a folder, with its
 * metadata. [treeLabel] names the root the item came from, empty by default.
 */
data class WorkspaceItem(
    val uri: String,
    val name: String,
    val mime: String,
    val size: Long,
    val modified: Long,
    val folder: Boolean,
    val treeLabel: String = "",
) {
    fun summary(): String = buildString {
        // Folders show only their name; files add the mime type, "unknown" when blank, and a size
        // only when positive.
        append(if (folder) "[folder] " else "[file] ").append(name)
        if (!folder) {
            append(" · ").append(mime.ifBlank { "unknown" })
            if (size > 0) append(" · ").append(humanSize(size))
        }
    }

    fun toJson(): JSONObject = JSONObject()
        .put("uri", uri).put("name", name).put("mime", mime).put("size", size)
        .put("modified", modified).put("folder", folder).put("treeLabel", treeLabel)

    companion object {
        // Missing keys fall back to empty strings, zero and false, so a partial object still
        // yields an item.
        fun fromJson(json: JSONObject): WorkspaceItem = WorkspaceItem(
            uri = json.optString("uri"),
            name = json.optString("name"),
            mime = json.optString("mime"),
            size = json.optLong("size", 0),
            modified = json.optLong("modified", 0),
            folder = json.optBoolean("folder", false),
            treeLabel = json.optString("treeLabel"),
        )

        // Uses 1024-based units with a US decimal point: 1536 bytes gives "2 KB" and 3145728 gives
        // "3.0 MB".
        fun humanSize(bytes: Long): String = when {
            bytes >= 1024L * 1024 -> String.format(Locale.US, "%.1f MB", bytes / 1048576.0)
            bytes >= 1024L -> String.format(Locale.US, "%.0f KB", bytes / 1024.0)
            else -> "$bytes B"
        }
    }
}
