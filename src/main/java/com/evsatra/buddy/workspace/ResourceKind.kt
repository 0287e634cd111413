/*
 * Enumerates the kinds of resource, from local files and notes to remote runtimes and cloud
 * workers, each paired with a display label.
 */
package com.evsatra.buddy.workspace

enum class ResourceKind(val label: String) {
    FOLDER("Files"),
    NOTE("Notes"),
    DOCUMENT("Documents"),
    APPLICATION("Applications"),
    AI_PROVIDER("AI systems"),
    BROWSER("Browser"),
    DEVICE("Device"),
    EMAIL("Email"),
    CALENDAR("Calendar"),
    CRM("CRM"),
    ACCOUNTING("Accounting"),
    API("API connector"),
    REMOTE_RUNTIME("Desktop agent"),
    CLOUD_WORKER("Cloud worker"),
}
