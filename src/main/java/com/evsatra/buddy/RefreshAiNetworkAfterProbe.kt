/*
 * Probes one provider profile on the IO dispatcher, then refreshes the AI network and toasts the
 * result.
 */
package com.evsatra.buddy

import com.evsatra.buddy.ai.network.AIProviderProfile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.refreshAiNetworkAfterProbe(profile: AIProviderProfile) {
        val result = withContext(Dispatchers.IO) { mesh.aiNetwork.probe(profile) }
        refreshAiNetwork()
        // take(160) caps the toast at 160 characters, and shorter results show whole.
        toast(result.take(160))
}
