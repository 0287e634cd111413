/*
 * Hands the field's text to one universal endpoint off the main thread, refreshes the list, then
 * toasts the first 220 characters.
 */
package com.evsatra.buddy

import android.widget.EditText

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.universalHandoffResult(id: String, field: EditText) {
    val result = withContext(Dispatchers.IO) {
        mesh.universal.handoff(id, field.text.toString())
    }
    refreshUniversal()
    toast(result.take(220))
}
