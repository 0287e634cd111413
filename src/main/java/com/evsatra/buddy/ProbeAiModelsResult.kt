/*
 * Runs probeAll on the mesh AI network and returns its text result unchanged.
 */
package com.evsatra.buddy

internal fun MainActivity.probeAiModelsResult(): String = mesh.aiNetwork.probeAll()
