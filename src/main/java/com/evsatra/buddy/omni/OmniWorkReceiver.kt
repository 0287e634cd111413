/*
 * Handles the OmniWorkAlarm tick broadcast by running omniWork.autoTick() on a named daemon thread
 * and logging any failure.
 */
package com.evsatra.buddy.omni

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.evsatra.buddy.mesh.BuddyMesh

class OmniWorkReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val ctx = context ?: return
        if (intent?.action != OmniWorkAlarm.ACTION_TICK) return
        val pending = goAsync()
        Thread {
            runCatching { BuddyMesh.get(ctx).omniWork.autoTick() }
                .onFailure { Log.w("OmniWork", it.message ?: it.javaClass.simpleName) }
            // This runs after runCatching, so the async broadcast result is finished even when
            // autoTick throws.
            pending.finish()
        }.apply { isDaemon = true; name = "omni-work-tick"; start() }
    }
}
