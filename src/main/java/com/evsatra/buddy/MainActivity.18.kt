/*
 * Builds the settings controls in code. Small factory methods each return one configured view: an
 * action button, a text field, a slider, a spinner, a switch, colour swatches or a permission
 * card. They share the class's colour fields and use Ui for dp-converted spacing and rounded
 * backgrounds. Each control reports changes only through the callback its caller passes in, so the
 * factories hold no state; the accent swatches instead write through updateCustomization. A
 * ProviderConfig extension derives the chat endpoint URL shown for a provider from its base URL,
 * kind and model.
 */
package com.evsatra.buddy

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.evsatra.buddy.ai.ProviderConfig
import com.evsatra.buddy.ai.ProviderKind
import com.evsatra.buddy.core.BuddyCustomization
import com.evsatra.buddy.util.Ui
import java.util.Locale

class MainActivity : Activity() {
    /**
     * Packed ARGB colour ints used across the factories: surface fills cards, surfaceAlt fills
     * text fields, accent marks values and buttons, and the two text colours mark primary and hint
     * text.
     */
    private val surface = -15460601
    private val surfaceAlt = -13943203
    private val accent = -13904656
    private val textPrimary = -854286
    private val textDim = -8687921

    /**
     * The button is a clickable TextView with a tinted rounded background, and it runs onClick on
     * every tap; -2 in its layout params is WRAP_CONTENT.
     */
    private fun actionButton(text: String, onClick: () -> Unit) = TextView(this).apply {
        this.text = text; textSize = 12.5f; setTextColor(accent); gravity = Gravity.CENTER
        background = Ui.rounded(0x332BD4F0, Ui.dp(this@MainActivity, 12), 0x662BD4F0, Ui.dp(this@MainActivity, 1))
        setPadding(Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 9), Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 9))
        isClickable = true; setOnClickListener { onClick() }
        layoutParams = LinearLayout.LayoutParams(-2, -2).apply { rightMargin = Ui.dp(this@MainActivity, 8); topMargin = Ui.dp(this@MainActivity, 4) }
    }

    /**
     * The initial text is set directly, so the caller must read the value back from the returned
     * EditText; -1 width is MATCH_PARENT.
     */
    private fun input(hintText: String, initial: String) = EditText(this).apply {
        hint = hintText; setText(initial); setHintTextColor(textDim); setTextColor(textPrimary); textSize = 13f
        background = Ui.rounded(surfaceAlt, Ui.dp(this@MainActivity, 12)); setPadding(Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 9), Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 9))
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = Ui.dp(this@MainActivity, 8) }
    }

    /**
     * SeekBar only works in whole steps from 0, so the range is shifted by min. For example, min
     * 10, max 60 and initial 35 give bar max 50 and progress 25. A progress of 25 maps back to 10
     * + 25 = 35. Fractional bounds are truncated by toInt.
     */
    private fun slider(label: String, min: Float, max: Float, initial: Float, onChange: (Float) -> Unit) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(0, Ui.dp(this@MainActivity, 10), 0, 0)
        val header = LinearLayout(this@MainActivity).apply {
            orientation = LinearLayout.HORIZONTAL
            // This value label must be added second, because the change listener finds it again as
            // child 1 of the header.
            val value = Ui.label(this@MainActivity, formatValue(initial), 11.5f, accent, true)
            addView(Ui.label(this@MainActivity, label, 12.5f, textPrimary), LinearLayout.LayoutParams(0, -2, 1f))
            addView(value)
        }
        addView(header)
        addView(SeekBar(this@MainActivity).apply {
            // Progress is set before the listener is attached, so building the slider does not
            // call onChange with the initial value.
            this.max = (max - min).toInt(); progress = (initial - min).toInt().coerceIn(0, this.max)
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // fromUser is ignored, so progress changed in code also updates the label and
                // calls onChange.
                override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) { val value = min + progress; (header.getChildAt(1) as TextView).text = formatValue(value); onChange(value) }
                override fun onStartTrackingTouch(bar: SeekBar) = Unit; override fun onStopTrackingTouch(bar: SeekBar) = Unit
            })
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = Ui.dp(this@MainActivity, 2) }
        })
    }

    /**
     * Rounds to a whole number with Locale.US, so 35.0 shows as "35" whatever the device locale.
     */
    private fun formatValue(value: Float) = String.format(Locale.US, "%.0f", value)

    private fun accentRow(current: BuddyCustomization) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(0, Ui.dp(this@MainActivity, 14), 0, 0); addView(Ui.label(this@MainActivity, "Accent colour", 12.5f, textPrimary))
        addView(LinearLayout(this@MainActivity).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(0, Ui.dp(this@MainActivity, 8), 0, 0)
            listOf(0xFF2BD4F0.toInt() to "Cyan", 0xFFFF7BD5.toInt() to "Pink", 0xFF9DF06B.toInt() to "Lime", 0xFFFFB86B.toInt() to "Amber", 0xFFB79CFF.toInt() to "Violet").forEach { (color, name) ->
                addView(View(this@MainActivity).apply {
                    // Only the swatch whose colour equals the current accentColor gets a stroke
                    // colour of -1; the others get stroke colour 0.
                    background = Ui.rounded(color, Ui.dp(this@MainActivity, 17), if (current.accentColor == color) -1 else 0, Ui.dp(this@MainActivity, 2))
                    // The colour and name are captured per swatch, so each tap passes a copy of
                    // the customization with only accentColor replaced.
                    isClickable = true; setOnClickListener { updateCustomization { it.copy(accentColor = color) }; toast("Accent colour: $name") }
                }, LinearLayout.LayoutParams(Ui.dp(this@MainActivity, 34), Ui.dp(this@MainActivity, 34)).apply { rightMargin = Ui.dp(this@MainActivity, 10) })
            }
        })
    }

    private fun spinner(label: String, items: List<String>, selectedIndex: Int, onSelected: (Int) -> Unit) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(0, Ui.dp(this@MainActivity, 12), 0, 0)
        addView(Ui.label(this@MainActivity, label, 12.5f, textPrimary))
        addView(Spinner(this@MainActivity).apply {
            adapter = object : ArrayAdapter<String>(this@MainActivity, android.R.layout.simple_spinner_item, items) {
                // The closed spinner builds a fresh TextView in the primary text colour for each
                // position and does not reuse v.
                override fun getView(p: Int, v: View?, par: ViewGroup): View = TextView(this@MainActivity).apply { text = items[p]; setTextColor(textPrimary); textSize = 12.5f; setPadding(Ui.dp(this@MainActivity,10),Ui.dp(this@MainActivity,10),Ui.dp(this@MainActivity,10),Ui.dp(this@MainActivity,10)) }
                // Drop-down rows use black text, unlike the closed view.
                override fun getDropDownView(p: Int, v: View?, par: ViewGroup) = TextView(this@MainActivity).apply { text = items[p]; setTextColor(Color.BLACK); textSize = 13f; setPadding(Ui.dp(this@MainActivity,12),Ui.dp(this@MainActivity,10),Ui.dp(this@MainActivity,12),Ui.dp(this@MainActivity,10)) }
            }; setSelection(selectedIndex.coerceAtLeast(0)); onItemSelectedListener = object : AdapterView.OnItemSelectedListener { override fun onItemSelected(p: AdapterView<*>?, v: View?, i: Int, id: Long) = onSelected(i); override fun onNothingSelected(p: AdapterView<*>?) = Unit }
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = Ui.dp(this@MainActivity, 4) }
        })
    }

    private fun toggle(label: String, initial: Boolean, onChange: (Boolean) -> Unit) = Switch(this).apply {
        // isChecked is set before the listener, so building the switch does not call onChange.
        text = label; textSize = 12.5f; setTextColor(textPrimary); isChecked = initial; setPadding(0, Ui.dp(this@MainActivity, 10), 0, 0)
        setOnCheckedChangeListener { _, checked -> onChange(checked) }
    }

    /**
     * A permission card shows the title with a GRANTED or NEEDED badge, then the description. The
     * Grant button appears only while granted is false.
     */
    private fun accessRow(title: String, description: String, granted: Boolean, onClick: () -> Unit) =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; background = Ui.rounded(surface, Ui.dp(this@MainActivity, 16), -14930890, Ui.dp(this@MainActivity, 1))
            setPadding(Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 11), Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 11))
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(Ui.label(this@MainActivity, title, 12.5f, textPrimary, true), LinearLayout.LayoutParams(0, -2, 1f))
                addView(Ui.label(this@MainActivity, if (granted) "GRANTED" else "NEEDED", 10f, if (granted) accent else -18325, true))
            })
            addView(subtitle(description))
            if (!granted) addView(actionButton("Grant", onClick))
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = Ui.dp(this@MainActivity, 6) }
        }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    // Chat endpoint shown for a provider, depending on its API kind.
    private fun ProviderConfig.chatUrlForDisplay(): String {
        // Trailing slashes are removed so that appending a path never gives a double slash; a base
        // ending in "/v1/" becomes ".../v1/chat/completions".
        val base = baseUrl.trimEnd('/')
        return when (kind) {
            ProviderKind.ANTHROPIC -> "$base/messages"
            // The model name is put into the path, so model "m" gives
            // "$base/models/m:generateContent"; every kind not matched above gets the
            // chat/completions path.
            ProviderKind.GEMINI -> "$base/models/$model:generateContent"
            else -> "$base/chat/completions"
        }
    }

    companion object
}
