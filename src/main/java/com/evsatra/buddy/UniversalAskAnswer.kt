/*
 * Sends a prompt to one universal endpoint on the IO dispatcher, refreshes the list, then shows
 * the answer in a dialog.
 */
package com.evsatra.buddy

import android.app.AlertDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.universalAskAnswer(id: String, prompt: String) {
    val answer = withContext(Dispatchers.IO) { mesh.universal.ask(id, prompt) }
    refreshUniversal()
    // Shows the dialog only while the activity is alive, so a result arriving after the user
    // leaves is dropped.
    if (!isFinishing && !isDestroyed) {
        AlertDialog.Builder(this)
            .setTitle("System answer")
            .setMessage(answer.take(8000))
            .setPositiveButton("Close", null)
            .show()
    }
}
