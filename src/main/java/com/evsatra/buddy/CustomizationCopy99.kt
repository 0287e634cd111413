package com.evsatra.buddy

import com.evsatra.buddy.core.BuddyCustomization

/**
 * Function object that sets magneticEdges from a checkbox's checked state.
 */
internal class CustomizationCopy99(private val checked: Boolean) : (BuddyCustomization) -> BuddyCustomization {
    override fun invoke(it: BuddyCustomization) = it.copy(magneticEdges = checked)
}
