package com.evsatra.buddy

import com.evsatra.buddy.core.BuddyCustomization

internal class CustomizationCopy90(private val value: Float) : (BuddyCustomization) -> BuddyCustomization {
    /**
     * Divides by 100 to store a fraction, so 75 becomes 0.75 opacity.
     */
    override fun invoke(it: BuddyCustomization) = it.copy(opacity = value / 100f)
}
