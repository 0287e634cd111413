/*
 * Registers a new endpoint from the form fields on the IO dispatcher, then refreshes the universal
 * list and reports the outcome in a dialog.
 */
package com.evsatra.buddy

import android.app.AlertDialog
import android.widget.EditText

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.addUniversalEndpoint(urlField: EditText, kind: Ref.ObjectRef<String>, labelField: EditText, modelField: EditText, commandField: EditText, tokenField: EditText) {
    val message = withContext(Dispatchers.IO) {
        mesh.universal.addEndpoint(urlField.text.toString(), kind.element, labelField.text.toString(), modelField.text.toString(), commandField.text.toString(), tokenField.text.toString())
    }
    refreshUniversal()
    if (!isFinishing && !isDestroyed) {
        AlertDialog.Builder(this)
            .setTitle(if (message.startsWith("OK")) "Endpoint connected" else "Endpoint not connected")
            .setMessage(message.take(4000))
            .setPositiveButton("Close", null)
            .show()
    }
}
