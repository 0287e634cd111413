/*
 * Connects the given id through the mesh's omniAssembly and returns the resulting string.
 */
package com.evsatra.buddy

class ConnectOmniAppResult(private val activity: MainActivity, private val id: String) {
    suspend operator fun invoke(): String { return activity.mesh.omniAssembly.connect(id) }
}
