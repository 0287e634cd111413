/*
 * Suspends while S24Bridge.ask handles the stored prompt for this activity, returning its string
 * reply.
 */
package com.evsatra.buddy

import com.evsatra.buddy.omni.S24Bridge

class AskS24BridgeResult(private val activity: MainActivity, private val prompt: String) {
    suspend operator fun invoke(): String { return S24Bridge.ask(activity, prompt) }
}
