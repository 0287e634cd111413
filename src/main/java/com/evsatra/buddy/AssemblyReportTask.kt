/*
 * Suspending call that returns the AssemblyReport built by the activity mesh's omniAssembly.
 */
package com.evsatra.buddy

import com.evsatra.buddy.omni.AssemblyReport

class AssemblyReportTask(private val activity: MainActivity) {
    suspend operator fun invoke(): AssemblyReport { return activity.mesh.omniAssembly.assemble() }
}
