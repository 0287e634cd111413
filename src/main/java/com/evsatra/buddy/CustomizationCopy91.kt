package com.evsatra.buddy

import com.evsatra.buddy.core.BuddyCustomization

internal class CustomizationCopy91(private val value: Float) : (BuddyCustomization) -> BuddyCustomization {
    /**
     * Stores edgeGlow unscaled, unlike opacity, which is divided by 100.
     */
    override fun invoke(it: BuddyCustomization) = it.copy(edgeGlow = value)
}
