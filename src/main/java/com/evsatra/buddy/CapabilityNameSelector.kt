/*
 * Function object that reduces a workspace capability to its name for text output.
 */
package com.evsatra.buddy

import com.evsatra.buddy.workspace.Capability

private object CapabilityNameSelector : (Capability) -> CharSequence {
    override fun invoke(capability: Capability): CharSequence = capability.name
}
