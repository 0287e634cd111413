package com.evsatra.buddy

import com.evsatra.buddy.core.BuddyCustomization

/**
 * Function object that sets compactLayout from a checkbox's checked state.
 */
internal class CustomizationCopy100(private val checked: Boolean) : (BuddyCustomization) -> BuddyCustomization {
    override fun invoke(it: BuddyCustomization) = it.copy(compactLayout = checked)
}
