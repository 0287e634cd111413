package com.evsatra.buddy.bridge

/**
 * A snapshot of a posted notification: app label, package, title, text and
 * post time.
 */
data class BuddyNotification(
    val appLabel: String,
    val packageName: String,
    val title: String,
    val text: String,
    val postedAt: Long,
)
