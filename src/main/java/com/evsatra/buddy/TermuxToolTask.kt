/*
 * Suspends while passing the wanted name to omniTermux.request, and returns its result unchanged.
 */
package com.evsatra.buddy

suspend fun termuxToolTask(activity: MainActivity, wanted: String) =
    activity.mesh.omniTermux.request(wanted)
