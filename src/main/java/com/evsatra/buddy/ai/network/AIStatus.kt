package com.evsatra.buddy.ai.network

/**
 * Whether a provider profile can serve requests. Declaration order is the order profiles are
 * listed in, usable ones first.
 */
enum class AIStatus(val label: String) {
    CONNECTED("connected"),
    UNHEALTHY("failing"),
    INSTALLED_ONLY("installed app only"),
    NEEDS_SETUP("needs setup"),
    DISABLED("disabled"),
}
