/*
 * Maps a picked list position to an endpoint kind in the shared reference; positions past 3 throw.
 */
package com.evsatra.buddy

import kotlin.jvm.internal.Ref

internal class AddUniversalKindPicker(private val kind: Ref.ObjectRef<String>) : Function1<Int, Unit> {
    override operator fun invoke(which: Int) {
        kind.element = listOf("openai", "ollama", "mcp", "termux")[which]
    }
}
