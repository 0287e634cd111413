/*
 * Passes the wanted string to the mesh's omniTermux plan call and returns its text.
 */
package com.evsatra.buddy

class ConfirmTermuxPlanTask(private val activity: MainActivity, private val wanted: String) {
    suspend operator fun invoke(): String { return activity.mesh.omniTermux.plan(wanted) }
}
