/*
 * Passes a task and its allow flag straight to the engine's runTask.
 */
package com.evsatra.buddy

suspend fun engineTaskResult(activity: MainActivity, task: String, allow: Boolean): String =
    activity.mesh.engine.runTask(task, allow)
