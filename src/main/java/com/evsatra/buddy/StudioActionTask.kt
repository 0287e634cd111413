/*
 * Maps a Studio action name to one studio call. Only bind reads path, and only plan and apply read
 * request.
 */
package com.evsatra.buddy

suspend fun studioActionTask(
    activity: MainActivity,
    action: String,
    path: String,
    request: String,
): String = when (action) {
    "bind"    -> activity.mesh.studio.bind(path)
    "inspect" -> activity.mesh.studio.inspect()
    "plan"    -> activity.mesh.studio.plan(request)
    "apply"   -> activity.mesh.studio.apply(request)
    "build"   -> activity.mesh.studio.build()
    "deploy"  -> activity.mesh.studio.deploy()
    "undo"    -> activity.mesh.studio.undo()
    "history" -> activity.mesh.studio.history()
    "status"  -> activity.mesh.studio.status()
    else      -> "ERROR: unknown Studio action."
}
