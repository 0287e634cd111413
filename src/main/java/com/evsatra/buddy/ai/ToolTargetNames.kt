/*
 * Maps a connector tool target to its name as a CharSequence.
 */
package com.evsatra.buddy.ai

import com.evsatra.buddy.ai.network.AIConnectorService

internal object ToolTargetNames : (AIConnectorService.ToolTarget) -> CharSequence {
    override fun invoke(target: AIConnectorService.ToolTarget): CharSequence =
        target.name
}
