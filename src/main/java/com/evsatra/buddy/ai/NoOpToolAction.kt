/*
 * Shared zero-argument callback whose invocation does nothing.
 */
package com.evsatra.buddy.ai

internal object NoOpToolAction : () -> Unit {
    override fun invoke() {}
}
