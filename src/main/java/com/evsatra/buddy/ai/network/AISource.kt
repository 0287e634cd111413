package com.evsatra.buddy.ai.network

/** Where a provider profile comes from: a remote API, a local runtime, or an installed app. */
enum class AISource {
    API,
    LOCAL,
    INSTALLED_APP,
}
