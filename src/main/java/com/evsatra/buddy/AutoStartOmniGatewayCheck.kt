/*
 * Returns true only when the mesh's omni gatewayProviders call yields a non-null value.
 */
package com.evsatra.buddy

class AutoStartOmniGatewayCheck(private val activity: MainActivity) {
    suspend operator fun invoke(): Boolean { return activity.mesh.omni.gatewayProviders() != null }
}
