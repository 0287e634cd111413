package com.evsatra.buddy.mesh

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.evsatra.buddy.omni.OmniGatewayBoot
import com.evsatra.buddy.omni.OmniWorkAlarm

/**
 * Fires on every `AUTOPILOT_DUE` alarm, on boot and after an app update. It runs
 * the due jobs and re-arms the next alarm; on boot it also brings the Gateway back up.
 */
class AutopilotReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return
        val autopilot = BuddyMesh.get(context).autopilot
        // Any other action leaves autopilot untouched.
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Autopilot.ACTION_RUN_DUE,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // Due jobs run before the next alarm is armed. Alarms don't survive a reboot, so
                // boot must re-arm them.
                autopilot.checkDue()          // runs anything whose time has come
                autopilot.schedule()          // re-arms the next alarm
            }
        }
        // Boot-only steps run after the autopilot work above.
        if (intent?.action == Intent.ACTION_BOOT_COMPLETED) {
            OmniGatewayBoot.boot(context)   // Gateway auto-start on boot
            OmniWorkAlarm.schedule(context)
        }
    }
}
