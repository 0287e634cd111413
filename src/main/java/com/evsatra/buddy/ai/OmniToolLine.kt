/*
 * Formats an OmniTarget as one dash-prefixed line listing its id, label and package.
 */
package com.evsatra.buddy.ai

import com.evsatra.buddy.omni.OmniTarget

internal object OmniToolLine : (OmniTarget) -> CharSequence {
    /**
     * A blank package name prints a placeholder instead of an empty pair of parentheses.
     */
    override fun invoke(it: OmniTarget): CharSequence =
        "- ${it.id} · ${it.label} (${it.packageName.ifBlank { "no app package" }})"
}
