/*
 * A value record: a label and a package name, plus four descriptive strings.
 */
package com.evsatra.buddy.ai

data class InstalledAILevel(
    val label: String,
    val packageName: String,
    val family: String,
    val connectivity: String,
    val interaction: String,
    val toolIntegration: String,
)
