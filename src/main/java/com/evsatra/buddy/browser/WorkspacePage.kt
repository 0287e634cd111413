/*
 * One entry in the page working set; at holds its capture time in milliseconds.
 */
package com.evsatra.buddy.browser

data class WorkspacePage(val url: String, val title: String, val text: String, val at: Long)
