package com.evsatra.buddy.security

/**
 * The verdict of SecurityEngine for one tool call: go ahead, refuse with a [Blocked.reason], or ask
 * the user first, showing [NeedsApproval.reason] (what Buddy wants to do) and its
 * [NeedsApproval.risk].
 */
sealed class GuardResult {
    object Allow : GuardResult()
    data class Blocked(val reason: String) : GuardResult()
    data class NeedsApproval(val reason: String, val risk: String) : GuardResult()
}
