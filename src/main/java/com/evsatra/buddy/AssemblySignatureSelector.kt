/*
 * Turns an assembly entry into "id:connected:pending", so a change in either flag changes the
 * text.
 */
package com.evsatra.buddy

import com.evsatra.buddy.omni.AssemblyEntry

private object AssemblySignatureSelector : (AssemblyEntry) -> CharSequence {
    override fun invoke(entry: AssemblyEntry): CharSequence {
        return "${entry.id}:${entry.connected}:${entry.pending}"
    }
}
