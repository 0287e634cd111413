/*
 * Suspends while forwarding the id to mesh.universal.test, and returns its result unchanged.
 */
package com.evsatra.buddy

suspend fun universalTestTask(activity: MainActivity, id: String) =
    activity.mesh.universal.test(id)
