/*
 * Suspends while forwarding the scope string to mesh.universal.discover, and returns its result.
 */
package com.evsatra.buddy

suspend fun universalDiscoverTask(activity: MainActivity, discoveryScope: String) =
    activity.mesh.universal.discover(discoveryScope)
