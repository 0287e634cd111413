/*
 * Names each way a dispatch can reach another app, each with a readable label; NONE records that
 * nothing was sent.
 */
package com.evsatra.buddy.omni

enum class OmniRoute(val label: String) {
    GATEWAY("local gateway (readable result)"),

    SHARE_INTENT("share intent (app owns the send)"),

    DEEP_LINK("deep link (app owns the send)"),

    APP_LAUNCH("app launch (accessibility bridge or you)"),

    SYSTEM_ASSISTANT("system assistant"),

    NONE("nothing dispatched"),
}
