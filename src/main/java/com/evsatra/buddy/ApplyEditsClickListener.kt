package com.evsatra.buddy

import android.content.DialogInterface
import android.widget.EditText

/**
 * Several arguments share the type EditText, so swapping two of them here would compile but
 * misroute values.
 */
class ApplyEditsClickListener(private val nameField: EditText, private val hostField: EditText, private val activity: MainActivity, private val portField: EditText, private val pathField: EditText, private val userField: EditText, private val passField: EditText) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) { MainActivity.applyEdits(nameField, hostField, activity, portField, pathField, userField, passField, dialog, which) }
}
