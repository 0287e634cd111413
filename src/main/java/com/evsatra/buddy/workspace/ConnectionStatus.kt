/*
 * Connection states for a capability, each paired with a display label.
 */
package com.evsatra.buddy.workspace

enum class ConnectionStatus(val label: String) {
    CONNECTED("Connected"),
    AVAILABLE("Available"),
    NEEDS_SETUP("Needs setup"),
    UNAVAILABLE("Unavailable"),
    DISABLED("Disabled"),
}
