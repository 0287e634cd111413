/*
 * Edits a customization by position: invoking it returns a copy of the given BuddyCustomization
 * whose movementMode is the MovementMode constant at index.
 */
package com.evsatra.buddy

import com.evsatra.buddy.core.BuddyCustomization
import com.evsatra.buddy.core.MovementMode

internal class MovementModeCopy(private val index: Int) : (BuddyCustomization) -> BuddyCustomization {
    /**
     * Index follows MovementMode declaration order; out-of-range throws
     * ArrayIndexOutOfBoundsException.
     */
    override fun invoke(it: BuddyCustomization) = it.copy(movementMode = MovementMode.values()[index])
}
