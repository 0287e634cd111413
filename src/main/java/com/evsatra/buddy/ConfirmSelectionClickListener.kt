package com.evsatra.buddy

import android.content.DialogInterface
import android.widget.EditText

import kotlin.jvm.internal.Ref

/**
 * The ObjectRef is a shared mutable box, so the click sees the selection most recently assigned,
 * not the one at creation.
 */
class ConfirmSelectionClickListener(private val activity: MainActivity, private val labelField: EditText, private val selection: Ref.ObjectRef<*>, private val fieldA: EditText, private val fieldB: EditText, private val fieldC: EditText, private val fieldD: EditText) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) { MainActivity.confirmSelection(activity, labelField, selection, fieldA, fieldB, fieldC, fieldD, dialog, which) }
}
