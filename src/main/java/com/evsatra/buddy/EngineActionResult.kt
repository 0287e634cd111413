/*
 * Dispatches an engine action name to the matching engine call on the mesh and returns its text
 * result.
 */
package com.evsatra.buddy

suspend fun engineActionResult(activity: MainActivity, action: String, dir: String, port: Int): String {
    // dir and port reach only "pair", "logs" always passes a fixed 40 to logTail, and unknown
    // names return an error string.
    return when (action) {
        "capabilities" -> activity.mesh.engine.capabilities()
        "frameworks" -> activity.mesh.engine.frameworks()
        "discover" -> activity.mesh.engine.discover()
        "pair" -> activity.mesh.engine.pair(dir, port)
        "status" -> activity.mesh.engine.status()
        "logs" -> activity.mesh.engine.logTail(40)
        "stop" -> activity.mesh.engine.stop()
        else -> "ERROR: unknown engine action."
    }
}
