/*
 * Returns the health text that S24Bridge reports for this activity.
 */
package com.evsatra.buddy

import com.evsatra.buddy.omni.S24Bridge

internal suspend fun MainActivity.bridgeHealthResult(): String {
    return S24Bridge.health(this)
}
