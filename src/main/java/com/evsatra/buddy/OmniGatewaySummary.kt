/*
 * Returns the mesh omni gateway summary string unchanged, with no extra formatting.
 */
package com.evsatra.buddy

internal fun MainActivity.omniGatewaySummary(): String = mesh.omni.gatewaySummary()
