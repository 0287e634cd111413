/*
 * Returns the OS report text produced by the universal mesh.
 */
package com.evsatra.buddy

internal suspend fun MainActivity.universalOsReport(): String {
    return mesh.universal.osReport()
}
