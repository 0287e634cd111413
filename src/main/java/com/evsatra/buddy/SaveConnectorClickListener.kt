package com.evsatra.buddy

import android.content.DialogInterface
import android.widget.EditText

import com.evsatra.buddy.ai.network.ConnectorSpec

/**
 * Holds the EditText views rather than their text, so saveConnector sees what was typed at click
 * time.
 */
class SaveConnectorClickListener(private val activity: MainActivity, private val spec: ConnectorSpec, private val nameField: EditText, private val hostField: EditText, private val portField: EditText) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) { MainActivity.saveConnector(activity, spec, nameField, hostField, portField, dialog, which) }
}
