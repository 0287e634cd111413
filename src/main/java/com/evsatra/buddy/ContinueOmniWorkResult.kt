/*
 * Sends the fixed "resume" command to the mesh's omniWork and returns its reply.
 */
package com.evsatra.buddy

class ContinueOmniWorkResult(private val activity: MainActivity) {
    suspend operator fun invoke(): String { return activity.mesh.omniWork.command("resume") }
}
