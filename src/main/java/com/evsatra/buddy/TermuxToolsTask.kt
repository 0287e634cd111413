/*
 * Suspends on omniTermux.renderTools and returns its output; it needs only the activity.
 */
package com.evsatra.buddy

suspend fun termuxToolsTask(activity: MainActivity) =
    activity.mesh.omniTermux.renderTools()
