/*
 * Runs OmniGatewayBoot.startAndVerify on the mesh's omni, passing 6000L, and returns its string
 * result.
 */
package com.evsatra.buddy

import com.evsatra.buddy.omni.OmniGatewayBoot

class AutoStartOmniGatewayResult(private val activity: MainActivity) {
    suspend operator fun invoke(): String { return OmniGatewayBoot.startAndVerify(activity, activity.mesh.omni, 6000L) }
}
