/*
 * Maps an acquire action name to one AI call on the mesh and returns that call's text. Only
 * "levels" goes to aiLevels instead of the engine.
 */
package com.evsatra.buddy

suspend fun acquireActionResult(
    activity: MainActivity,
    action: String,
    id: String,
    allowLarge: Boolean,
    prompt: String
): String {
    // The id is read only by install, test, invoke and remove; allowLarge only by install; prompt
    // only by invoke. An unknown action returns an error string rather than throwing.
    return when (action) {
        "registry" -> activity.mesh.engine.aiRegistry()
        "jobs" -> activity.mesh.engine.aiJobs()
        "plan" -> activity.mesh.engine.aiPlan(activity.acquireIds())
        "catalog" -> activity.mesh.engine.aiCatalog()
        "install" -> activity.mesh.engine.aiInstall(id, allowLarge)
        "levels" -> activity.mesh.aiLevels.report(true)
        "test" -> activity.mesh.engine.aiTest(id)
        "invoke" -> activity.mesh.engine.aiInvoke(id, prompt)
        "remove" -> activity.mesh.engine.aiRemove(id)
        "hardware" -> activity.mesh.engine.hardware()
        else -> "ERROR: unknown action."
    }
}
