package com.evsatra.buddy

import com.evsatra.buddy.core.BuddyCustomization

/**
 * Function object that sets interactive from a checkbox's checked state.
 */
internal class CustomizationCopy97(private val checked: Boolean) : (BuddyCustomization) -> BuddyCustomization {
    override fun invoke(it: BuddyCustomization) = it.copy(interactive = checked)
}
