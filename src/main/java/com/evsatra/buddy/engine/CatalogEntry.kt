/*
 * Holds one catalog item parsed from a JSON object and formats it as a single display line. from
 * reads every field with opt getters, so a missing key becomes an empty string, zero or false
 * instead of an error. The exceptions are verdict and status, which fall back to "unknown" and
 * "DISCOVERED". line relies on usable, so any verdict outside the three usable values is printed
 * in the line itself.
 */
package com.evsatra.buddy.engine

import org.json.JSONObject

data class CatalogEntry(
    val id: String,
    val name: String,
    val type: String,
    val tier: String,
    val summary: String,
    val sizeMb: Int,
    val ramMb: Int,
    val verdict: String,   // recommended / fits / tight count as usable
    val reasons: List<String>,
    val status: String,
    val installed: Boolean,
    val method: String,
    val source: String
) {
    // The entry can run on this device when its verdict is one of these.
    val usable: Boolean get() = verdict == "recommended" || verdict == "fits" || verdict == "tight"

    /**
     * An uninstalled, usable entry with sizeMb 120 and ramMb 0 renders as "· name [type] · 120
     * MB", with no RAM, verdict or status part.
     */
    fun line(): String {
        val sb = StringBuilder()
        sb.append(if (installed) "✓ " else "· ").append(name)
        sb.append(" [").append(type).append("]")
        sb.append(" · ").append(sizeMb).append(" MB")
        // The RAM part is skipped when ramMb is zero or negative, which is also what a missing
        // ram_mb key produces.
        if (ramMb > 0) sb.append(" · ~").append(ramMb).append(" MB RAM")
        if (!usable) sb.append(" · ").append(verdict)
        if (installed) sb.append(" · ").append(status)
        return sb.toString()
    }

    companion object {
        fun from(json: JSONObject): CatalogEntry {
            val reasons = mutableListOf<String>()
            // A missing or non-array "reasons" key leaves reasons as an empty list.
            val ra = json.optJSONArray("reasons")
            if (ra != null) for (i in 0 until ra.length()) reasons.add(ra.optString(i))
            val caps = mutableListOf<String>()
            val ca = json.optJSONArray("capabilities")
            if (ca != null) for (i in 0 until ca.length()) caps.add(ca.optString(i))
            return CatalogEntry(
                id = json.optString("id"),
                name = json.optString("name"),
                type = json.optString("type"),
                tier = json.optString("tier"),
                summary = json.optString("summary"),
                sizeMb = json.optInt("size_mb"),
                ramMb = json.optInt("ram_mb"),
                verdict = json.optString("verdict", "unknown"),
                reasons = reasons,
                status = json.optString("status", "DISCOVERED"),
                installed = json.optBoolean("installed"),
                method = json.optString("method"),
                source = json.optString("source")
            )
        }
    }
}
