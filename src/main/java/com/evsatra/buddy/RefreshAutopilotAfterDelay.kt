/*
 * Suspends for 60 milliseconds without blocking the thread, then calls refreshAutopilot.
 */
package com.evsatra.buddy

import kotlinx.coroutines.delay

internal suspend fun MainActivity.refreshAutopilotAfterDelay() {
        delay(60)
        refreshAutopilot()
}
