package com.evsatra.buddy

import android.content.DialogInterface
import android.widget.EditText

import kotlin.jvm.internal.Ref

/**
 * Flag is a shared BooleanRef, so a write to its element is visible to every other holder of it.
 */
class ApplyChoiceClickListener(private val labelField: EditText, private val fieldA: EditText, private val activity: MainActivity, private val selection: Ref.ObjectRef<*>, private val fieldB: EditText, private val fieldC: EditText, private val fieldD: EditText, private val fieldE: EditText, private val flag: Ref.BooleanRef) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) { MainActivity.applyChoice(labelField, fieldA, activity, selection, fieldB, fieldC, fieldD, fieldE, flag, dialog, which) }
}
