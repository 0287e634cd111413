/*
 * Stores the TriggerType whose ordinal equals the picked row index in a shared box; an
 * out-of-range index throws.
 */
package com.evsatra.buddy

import com.evsatra.buddy.mesh.TriggerType
import kotlin.jvm.internal.Ref

internal class AddJobTriggerRow(
    private val trigger: Ref.ObjectRef<TriggerType>,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        trigger.element = TriggerType.values()[index]
    }
}
