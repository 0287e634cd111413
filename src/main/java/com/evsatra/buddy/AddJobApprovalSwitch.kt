/*
 * Copies each toggled value into a shared boolean box that the caller reads afterward.
 */
package com.evsatra.buddy

import kotlin.jvm.internal.Ref

internal class AddJobApprovalSwitch(
    private val requiresApproval: Ref.BooleanRef,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        requiresApproval.element = checked
    }
}
