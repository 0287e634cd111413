package com.evsatra.buddy

import android.content.DialogInterface
import android.widget.EditText

import kotlin.jvm.internal.Ref

/**
 * Same fields as ConfirmSelectionClickListener but in a different order; match submitForm's
 * signature, not the sibling's.
 */
class SubmitFormClickListener(private val labelField: EditText, private val activity: MainActivity, private val fieldA: EditText, private val selection: Ref.ObjectRef<*>, private val fieldB: EditText, private val fieldC: EditText, private val fieldD: EditText) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) { MainActivity.submitForm(labelField, activity, fieldA, selection, fieldB, fieldC, fieldD, dialog, which) }
}
