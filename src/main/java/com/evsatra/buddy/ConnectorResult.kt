/*
 * Either refreshes an existing connector by its spec id or connects it fresh with the given key,
 * base and model.
 */
package com.evsatra.buddy

import com.evsatra.buddy.ai.network.AIConnectorService
import com.evsatra.buddy.ai.network.ConnectorSpec

private suspend fun connectorResult(
    activity: MainActivity,
    refreshOnly: Boolean,
    spec: ConnectorSpec,
    key: String,
    base: String,
    model: String
): AIConnectorService.ConnectResult {
    // On refresh, key, base and model are ignored and only spec.id is passed.
    return if (refreshOnly) {
        activity.mesh.aiConnectors.refresh(spec.id)
    } else {
        activity.mesh.aiConnectors.connect(spec, key, base, model)
    }
}
