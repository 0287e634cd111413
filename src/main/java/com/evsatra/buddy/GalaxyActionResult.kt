/*
 * Hands the action name and activity to GalaxyAI.launch, returning its text.
 */
package com.evsatra.buddy

import com.evsatra.buddy.omni.GalaxyAI

suspend fun galaxyActionResult(activity: MainActivity, action: String): String = GalaxyAI.launch(activity, action)
