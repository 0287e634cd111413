/*
 * Builds the omni assembly report through the mesh, passing the force flag straight through.
 */
package com.evsatra.buddy

import com.evsatra.buddy.omni.AssemblyReport

internal fun MainActivity.refreshOmniReport(force: Boolean): AssemblyReport = mesh.omniAssembly.assemble(force)
