/*
 * Edits a customization by position: invoking it returns a copy of the given BuddyCustomization
 * whose personality is the Personality constant at index.
 */
package com.evsatra.buddy

import com.evsatra.buddy.core.BuddyCustomization
import com.evsatra.buddy.core.Personality

internal class PersonalityCopy(private val index: Int) : (BuddyCustomization) -> BuddyCustomization {
    /**
     * Index follows Personality declaration order; out-of-range throws
     * ArrayIndexOutOfBoundsException.
     */
    override fun invoke(it: BuddyCustomization) = it.copy(personality = Personality.values()[index])
}
