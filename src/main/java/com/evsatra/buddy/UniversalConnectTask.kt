/*
 * Suspends while forwarding the id to mesh.universal.connect, and returns its result unchanged.
 */
package com.evsatra.buddy

suspend fun universalConnectTask(activity: MainActivity, id: String) =
    activity.mesh.universal.connect(id)
