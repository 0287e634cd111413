/*
 * Forwards an app name and prompt to mesh.omni.dispatch and returns its OmniDispatch unchanged.
 */
package com.evsatra.buddy

import com.evsatra.buddy.omni.OmniDispatch

suspend fun omniDispatchTask(activity: MainActivity, app: String, prompt: String): OmniDispatch =
    activity.mesh.omni.dispatch(app, prompt)
