/*
 * Formats one memory-type count entry as its type label, a space, then the count.
 */
package com.evsatra.buddy

import com.evsatra.buddy.memory.MemoryType

internal object MemorySummaryEntry : (Map.Entry<MemoryType, Int>) -> CharSequence {
    override fun invoke(it: Map.Entry<MemoryType, Int>) = "${it.key.label} ${it.value}"
}
