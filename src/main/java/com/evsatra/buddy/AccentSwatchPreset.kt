package com.evsatra.buddy

import com.evsatra.buddy.core.BuddyCustomization
import com.evsatra.buddy.util.Ui

class AccentSwatchPreset(private val preset: Pair<Int, String>) : (BuddyCustomization) -> BuddyCustomization {
    /**
     * The Long literal exceeds Int.MAX_VALUE; toInt() keeps its 32 bits as a negative Int color.
     */
    override fun invoke(customization: BuddyCustomization): BuddyCustomization { return customization.copy(accentPreset = preset.first, accentColor = Ui.blend(0xFFE9F6FF.toInt(), preset.first, 0.16f)) }
}
