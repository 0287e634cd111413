/*
 * Returns the gateway provider list from the omni mesh, which may be null.
 */
package com.evsatra.buddy

import org.json.JSONObject

internal suspend fun MainActivity.omniKeyVaultProviders(): List<JSONObject>? {
    return mesh.omni.gatewayProviders()
}
