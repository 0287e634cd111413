/*
 * Runs the "business_snapshot" workflow on the mesh workspace for the given goal.
 */
package com.evsatra.buddy

import com.evsatra.buddy.workspace.WorkflowReport

suspend fun businessSnapshotReport(activity: MainActivity, goal: String): WorkflowReport =
    activity.mesh.workspace.runWorkflow("business_snapshot", goal)
