/*
 * Returns the short status line from the mesh's omniTermux component.
 */
package com.evsatra.buddy

suspend fun refreshOmniToolsLine(activity: MainActivity): String = activity.mesh.omniTermux.shortLine()
