package com.evsatra.buddy.mesh

import java.util.UUID

/**
 * One pending request for the user's consent, raised by ApprovalBroker and shown by whichever UI
 * surface is attached: what Buddy wants to do, the details and the risk. [id] is the key the UI
 * passes back to resolve it.
 */
data class ApprovalRequest(
    val id: String = UUID.randomUUID().toString(),
    val action: String,
    val detail: String,
    val risk: String,
)
