package com.evsatra.buddy

import com.evsatra.buddy.core.BuddyCustomization

internal class CustomizationCopy92(private val value: Float) : (BuddyCustomization) -> BuddyCustomization {
    /**
     * Stores trailIntensity unscaled, unlike opacity, which is divided by 100.
     */
    override fun invoke(it: BuddyCustomization) = it.copy(trailIntensity = value)
}
