/*
 * Reports and opens Samsung's AI-related apps and taps a keyboard control through the
 * accessibility service. launch normalises an action name and hands it to openPackage, openNotes,
 * openVoiceCommand, writingAssist, screenText or status. App launches end in start, which returns
 * an "OK:" or "ERROR:" sentence instead of throwing. The only shared state is
 * BuddyAccessibilityService.instance, read fresh on each call, where null means the service is not
 * connected.
 */
package com.evsatra.buddy.omni

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo

import com.evsatra.buddy.bridge.BuddyAccessibilityService

import java.util.Locale

/**
 * Samsung Galaxy AI surfaces on a One UI phone.
 *
 * Galaxy AI features stay inside Samsung's own apps, so this module opens
 * those apps, reads the screen through the accessibility service, and taps the
 * labelled Writing assist control on the keyboard. Every failure comes back as
 * a plain sentence.
 */
object GalaxyAI {

    const val KEYBOARD_PACKAGE = "com.samsung.android.honeyboard"
    const val INTERPRETER_PACKAGE = "com.samsung.android.app.interpreter"
    const val NOTES_PACKAGE = "com.samsung.android.app.notes"
    /**
     * Only displayed as the package in status; the gemini_voice entry's availability comes from
     * resolveVoiceCommand, not from this package.
     */
    private const val GEMINI_PACKAGE = "com.google.android.apps.bard"

    /**
     * One row of the status report; installed is computed when surfaces builds the list, so it
     * reflects that moment only.
     */
    data class Surface(
        val id: String,
        val label: String,
        val packageName: String,
        val installed: Boolean,
        val note: String,
    )

    /**
     * getPackageInfo throws for an unknown package, and runCatching turns that into false; a
     * package hidden by Android's package-visibility rules also reads as false.
     */
    private fun installed(context: Context, packageName: String): Boolean {
        if (packageName.isBlank()) return false
        return runCatching { context.packageManager.getPackageInfo(packageName, 0) }.isSuccess
    }

    /** Samsung's own apps are checked by package; the assistant entry counts as
     *  available when some app answers ACTION_VOICE_COMMAND. */
    fun surfaces(context: Context): List<Surface> {
        // The order of this list is the order the entries appear in status.
        return listOf(
            Surface(
                id = "interpreter",
                label = "Samsung Interpreter",
                packageName = INTERPRETER_PACKAGE,
                installed = installed(context, INTERPRETER_PACKAGE),
                note = "Opens the on-device Interpreter, not a translation API",
            ),
            Surface(
                id = "notes",
                label = "Samsung Notes",
                packageName = NOTES_PACKAGE,
                installed = installed(context, NOTES_PACKAGE),
                note = "Opens Notes; text is shared into it when the app accepts it",
            ),
            Surface(
                id = "gemini_voice",
                label = "System assistant (Gemini/Bixby)",
                packageName = GEMINI_PACKAGE,
                installed = resolveVoiceCommand(context) != null,
                note = "Uses ACTION_VOICE_COMMAND, so whichever assistant is the phone's default answers",
            ),
            Surface(
                id = "writing_assist",
                label = "Keyboard Writing assist",
                packageName = KEYBOARD_PACKAGE,
                installed = installed(context, KEYBOARD_PACKAGE),
                note = "Needs the Evsatra accessibility service to tap the keyboard control",
            ),
        )
    }

    /**
     * Builds a multi-line report: a device header, the accessibility state, two lines per surface,
     * the bridge URL and a closing note.
     */
    fun status(context: Context): String {
        val sb = StringBuilder()
        sb.appendLine("GALAXY AI \u00b7 ${Build.MANUFACTURER} ${Build.MODEL}")
        // The suffix explaining why the service matters is added only when it is not connected.
        val a11y = BuddyAccessibilityService.instance != null
        sb.appendLine(
            "accessibility service: ${if (a11y) "connected" else "not connected"}" +
                if (a11y) "" else " — needed for Writing assist and screen text"
        )
        surfaces(context).forEach { s ->
            sb.appendLine("· ${s.label} — ${if (s.installed) "available" else "not installed"} (${s.packageName})")
            sb.appendLine("  ${s.note}")
        }
        // Reports whatever S24Bridge.url returns for this context.
        sb.appendLine("bridge: ${S24Bridge.url(context)}")
        sb.append("Screen text requires the accessibility service; Galaxy AI features stay inside ")
        sb.append("Samsung's own apps and are opened, not called.")
        return sb.toString()
    }

    /** Best-effort text of the screen via the accessibility tree, cut to [limit]
     *  characters. An error reply from the service reads as no text. */
    fun screenText(limit: Int = 4000): String {
        // With no connected service the result is empty rather than an error.
        val accessibility = BuddyAccessibilityService.instance ?: return ""
        // A thrown exception or a null reply both become an empty string.
        val raw = runCatching { accessibility.describeScreen(48) }.getOrNull() ?: ""
        // The service reports failures as text starting with "ERROR", so that prefix is treated as
        // no text.
        if (raw.startsWith("ERROR")) return ""
        return raw.take(limit)
    }

    /** @param action interpreter | notes | gemini_voice | writing_assist | screen | status
     *  @param payload a note's text for `notes`. */
    fun launch(context: Context, action: String, payload: String = ""): String {
        // Trimming and lowercasing with Locale.US lets " Notes " match "notes" and avoids
        // locale-specific case rules such as the Turkish dotless i; several aliases map to each
        // action.
        return when (action.trim().lowercase(Locale.US)) {
            "interpreter", "galaxy_interpreter" ->
                openPackage(context, INTERPRETER_PACKAGE, "Samsung Interpreter")
            "notes", "samsung_notes" -> openNotes(context, payload)
            "gemini_voice", "gemini", "assistant" -> openVoiceCommand(context)
            "writing_assist", "galaxy_writing_assist", "galaxy_ai", "writing" -> writingAssist()
            "screen" -> {
                // Reads up to 6000 characters here, more than screenText's default of 4000.
                val read = screenText(6000)
                if (read.isBlank())
                    "ERROR: no screen text. Enable Settings → Accessibility → Installed apps → Evsatra Buddy, then read again."
                else read
            }
            "status" -> status(context)
            "" -> "ERROR: an action is required: interpreter, notes, gemini_voice, writing_assist, screen or status."
            else -> "ERROR: unknown Galaxy action '$action'. Use interpreter (galaxy_interpreter), notes (samsung_notes), gemini_voice, writing_assist (galaxy_writing_assist), screen or status."
        }
    }

    /** Opens whichever app answers ACTION_VOICE_COMMAND, if any does. */
    private fun openVoiceCommand(context: Context): String {
        val intent = resolveVoiceCommand(context)
            ?: return "ERROR: no app answers ACTION_VOICE_COMMAND. Set a default assistant in Settings → Apps → Choose default apps → Digital assistant app."
        return start(context, intent, "the system assistant")
    }

    private fun resolveVoiceCommand(context: Context): Intent? {
        // resolveActivity returns null when no activity handles the intent, so takeIf yields null
        // in that case and also when the lookup throws.
        val intent = Intent(Intent.ACTION_VOICE_COMMAND).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return intent.takeIf { runCatching { context.packageManager.resolveActivity(it, 0) }.getOrNull() != null }
    }

    /** Open Samsung Notes. With a payload the text is handed to Notes via
     *  ACTION_SEND, falling back to a plain open. */
    private fun openNotes(context: Context, payload: String): String {
        // A blank or whitespace-only payload skips the share and goes straight to a plain open.
        val text = payload.trim()
        if (text.isNotEmpty()) {
            // setPackage aims the share at Notes alone, so no chooser appears and no other app can
            // take the text.
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
                setPackage(NOTES_PACKAGE)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // If the share is refused, fall through to the plain open below.
            val shared = runCatching { context.startActivity(send) }.isSuccess
            // Success only means startActivity did not throw; it does not confirm Notes saved
            // anything.
            if (shared) return "OK: handed the text to Samsung Notes' share target."
        }
        return openPackage(context, NOTES_PACKAGE, "Samsung Notes")
    }

    private fun openPackage(context: Context, packageName: String, label: String): String {
        // Checked first so a missing app gets its own message, distinct from an app with no launch
        // activity.
        if (!installed(context, packageName)) {
            return "ERROR: $label ($packageName) is not installed on this phone."
        }
        // getLaunchIntentForPackage returns null for a package with no launcher activity.
        val launch = runCatching { context.packageManager.getLaunchIntentForPackage(packageName) }.getOrNull()
            ?: return "ERROR: $label is installed but exposes no launch activity."
        return start(context, launch, label)
    }

    private fun start(context: Context, intent: Intent, label: String): String {
        // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK throws,
        // so the flag is added for every launch.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Some exceptions carry no message, so the class name is reported instead.
        val failure = runCatching { context.startActivity(intent) }.exceptionOrNull()
        return if (failure == null) "OK: opened $label."
        else "ERROR: Android refused to open $label: ${failure.message ?: failure.javaClass.simpleName}"
    }

    /**
     * Lower case because findLabel compares against lowercased text; a substring match lets
     * "Galaxy AI tools" hit "galaxy ai".
     */
    private val writingLabels = listOf(
        "writing assist", "galaxy ai", "chat assist", "tone and style", "spelling and grammar",
    )

    /** Tap the keyboard's Writing-assist control.
     *
     *  The search walks the input-method and application windows (falling back
     *  to the active window), up to 24 levels deep and 900 nodes per root.
     *  Without a focused text field One UI shows no control; the error says so. */
    fun writingAssist(): String {
        val accessibility = BuddyAccessibilityService.instance
            ?: return "ERROR: the Evsatra accessibility service is off, so the keyboard control cannot be tapped. Enable Settings → Accessibility → Installed apps → Evsatra Buddy."
        val roots = mutableListOf<AccessibilityNodeInfo>()
        runCatching {
            // Only input-method and application windows are kept, and null windows or roots that
            // throw are skipped; if the whole lookup throws, roots stays empty and the
            // active-window fallback below applies.
            accessibility.windows.orEmpty()
                .filter { it != null && (it.type == AccessibilityWindowInfo.TYPE_INPUT_METHOD
                    || it.type == AccessibilityWindowInfo.TYPE_APPLICATION) }
                .forEach { runCatching { it.root }.getOrNull()?.let(roots::add) }
        }
        if (roots.isEmpty()) {
            runCatching { accessibility.rootInActiveWindow }.getOrNull()?.let(roots::add)
        }
        if (roots.isEmpty()) {
            return "ERROR: accessibility sees no window. Open a text field with the Samsung keyboard showing, then try again."
        }
        // Roots are tried in window-list order and the first hit wins; each root gets a fresh
        // budget of 900 nodes.
        val found = roots.firstNotNullOfOrNull {
            findLabel(it, 0, intArrayOf(900))
        } ?: return "ERROR: no Writing assist / Galaxy AI control on screen. One UI only shows it while a text field is focused with the Samsung keyboard; labels vary by version and language."
        // contentDescription is preferred over text for the reported label, and it is empty when
        // both are null.
        val label = (found.contentDescription ?: found.text)?.toString() ?: ""
        val clicked = clickSelfOrAncestor(found)
        return if (clicked) "OK: tapped \"$label\" on the keyboard."
        else "ERROR: found \"$label\" but Android refused the click; the keyboard may have moved."
    }

    /**
     * Depth-first, pre-order search. The one-element array lets the node count fall across all
     * recursive calls, so after 900 examined nodes every further call returns null; depths 0
     * through 24 are examined.
     */
    private fun findLabel(node: AccessibilityNodeInfo?, depth: Int, budget: IntArray): AccessibilityNodeInfo? {
        if (node == null || depth > 24 || budget[0] <= 0) return null
        budget[0]--
        val text = (node.text?.toString() ?: "").trim().lowercase(Locale.US)
        val desc = (node.contentDescription?.toString() ?: "").trim().lowercase(Locale.US)
        // Because && binds tighter than ||, each substring test is paired with its own non-empty
        // check; a description "Writing assist, button" lowercases to a string containing "writing
        // assist" and matches.
        val hit = writingLabels.any { label ->
            text == label || desc == label || label in text && text.isNotEmpty() || label in desc && desc.isNotEmpty()
        }
        // The match is returned even when it is not clickable; clickSelfOrAncestor finds the
        // clickable node.
        if (hit) return node
        for (i in 0 until node.childCount) {
            // A child that throws or comes back null is skipped, and the remaining siblings are
            // still searched.
            val child = runCatching { node.getChild(i) }.getOrNull() ?: continue
            val found = findLabel(child, depth + 1, budget)
            if (found != null) return found
        }
        return null
    }

    /**
     * Checks the node and up to five ancestors, six nodes in all. The first clickable one gets
     * ACTION_CLICK and its result is final; the walk does not go higher if that click fails.
     */
    private fun clickSelfOrAncestor(node: AccessibilityNodeInfo?): Boolean {
        var cursor = node
        repeat(6) {
            if (cursor == null) return false
            if (cursor!!.isClickable) {
                return runCatching { cursor!!.performAction(AccessibilityNodeInfo.ACTION_CLICK) }.getOrDefault(false)
            }
            cursor = runCatching { cursor!!.parent }.getOrNull()
        }
        return false
    }

    /** Settings screen where the accessibility service is enabled. */
    fun accessibilitySettingsIntent(): Intent {
        // Carries FLAG_ACTIVITY_NEW_TASK so callers can start it from a non-Activity context.
        return Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
