/*
 * Describes one capability as plain data: its kind, contract text fields, and the operations it
 * offers, each tagged with a permission level. Operations are looked up by case-insensitive id,
 * and the whole record, including the mutable connection status, serializes to a JSONObject.
 */
package com.evsatra.buddy.workspace

import org.json.JSONArray
import org.json.JSONObject

data class Capability(
    val id: String,
    val name: String,
    val kind: ResourceKind,
    val summary: String,
    val operations: List<CapabilityOperation>,
    val authRequirement: String,
    val inputSchema: String,
    val outputSchema: String,
    val rateLimit: String,
    val cost: String,
    val failureBehavior: String,
    val verificationMethod: String,
    val securityClass: String,
    val contractSource: String,
    val integration: String,
    val builtIn: Boolean = true,
    var status: ConnectionStatus = ConnectionStatus.NEEDS_SETUP,
) {
    /**
     * Returns the level of the highest-ranked operation; with an empty operation list it falls
     * back to READ.
     */
    fun maxLevel(): PermissionLevel = operations.maxByOrNull { it.level.rank }?.level ?: PermissionLevel.READ

    fun supports(operation: String): Boolean =
        operations.any { it.id.equals(operation, ignoreCase = true) }

    /**
     * Returns the first match, so with duplicate ids differing only in case the earlier entry
     * wins.
     */
    fun operation(id: String): CapabilityOperation? =
        operations.firstOrNull { it.id.equals(id, ignoreCase = true) }

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("kind", kind.name)
        put("summary", summary)
        put("operations", JSONArray().apply { operations.forEach { put(it.toJson()) } })
        // The JSON keys auth and verification differ from the property names authRequirement and
        // verificationMethod.
        put("auth", authRequirement)
        put("inputSchema", inputSchema)
        put("outputSchema", outputSchema)
        put("rateLimit", rateLimit)
        put("cost", cost)
        put("failureBehavior", failureBehavior)
        put("verification", verificationMethod)
        put("securityClass", securityClass)
        put("contractSource", contractSource)
        put("integration", integration)
        put("builtIn", builtIn)
        put("status", status.name)
    }
}
