package com.evsatra.buddy

import android.content.DialogInterface
import android.widget.EditText

import com.evsatra.buddy.goal.Goal

/**
 * Goal is captured at dialog creation, while the five fields are read only when the button fires.
 */
class UpdateGoalClickListener(private val titleField: EditText, private val activity: MainActivity, private val goal: Goal, private val deadlineField: EditText, private val noteField: EditText, private val priorityField: EditText, private val tagField: EditText) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) { MainActivity.updateGoal(titleField, activity, goal, deadlineField, noteField, priorityField, tagField, dialog, which) }
}
