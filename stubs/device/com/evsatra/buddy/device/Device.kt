package com.evsatra.buddy.device

import android.accessibilityservice.AccessibilityService
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.app.Service
import android.content.DialogInterface
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.os.Looper
import android.os.PowerManager
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import com.evsatra.buddy.core.BuddyPrefs
import com.evsatra.buddy.mesh.BuddyMesh
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.PrintStream
import java.time.Duration

/**
 * The device: runs the app inside Robolectric the way Android would and drives it by what the
 * screen shows. [launch] starts the manifest's launcher activity; [tap], [type], [pick], [dialog]
 * and [waitFor] act like a user; [run] runs one step of a steps file, including what happens on
 * the phone around the app (apps installed, accessibility services switched on, notifications,
 * other apps' screens and keyboards, the screen off and on, a boot, alarms, the microphone);
 * [screen] reads out every visible text of the windows (the activity, an open dialog, overlay
 * windows the app added, other apps' screens), the last toast, what the speech engine said and
 * any screen the app asked Android to open; [shot] writes a PNG of the window. Services of the
 * app's own package that the app starts (or stops) are created, started and destroyed after each
 * step, as Android would. Used by [DeviceRunner] (steps from a file) and by the tests.
 */
class Device(private val out: PrintStream = System.out) {
    lateinit var controller: ActivityController<*>
    val app: Application get() = RuntimeEnvironment.getApplication()
    /** Running services of the app, by class name. */
    val services = linkedMapOf<String, ServiceController<out Service>>()
    private var startId = 0
    private var toastsSeen = 0
    /** What the microphone heard: the next recognizer the app starts listening with gives it. */
    private var heard: String? = null
    private var voice: TextToSpeech? = null
    private var spoken = 0

    init { Screen.reset() }

    /** Starts the launcher activity named in the manifest, as tapping the app icon does. */
    @Suppress("UNCHECKED_CAST")
    fun launch(): Device {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no launcher activity in the manifest")
        val cls = Class.forName(intent.component!!.className) as Class<android.app.Activity>
        Termux.installFromProperty(app)
        val recognizer = ComponentName("com.android.speech", "com.android.speech.Recognizer")
        shadowOf(app.packageManager).apply { addServiceIfNotPresent(recognizer); addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE)) }
        controller = Robolectric.buildActivity(cls, intent).setup()
        settle()
        return this
    }

    /** Runs one line of a steps file. */
    fun run(step: String) {
        val (cmd, arg) = step.trim().split(Regex("\\s+"), limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        val parts = arg.split(" | ").map { it.trim() }
        when (cmd) {
            "tap" -> Regex("(.*) #(\\d+)").matchEntire(arg)?.let { tap(it.groupValues[1], it.groupValues[2].toInt()) } ?: tap(arg)
            "type" -> Regex(" =( |$)").findAll(arg).map { it.range }.toList().let { at ->
                val cut = at.firstOrNull { field(arg.substring(0, it.first)) != null } ?: at.firstOrNull() ?: error("type needs <field> = <text>: $step")
                type(arg.substring(0, cut.first).trim(), arg.substring(cut.last + 1))
            }
            "pick" -> pick(arg)
            "grant" -> when (arg) {
                "overlay" -> org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true)
                "notifications" -> Notifications.grantAccess(app)
                else -> shadowOf(app).grantPermissions(arg)
            }
            "accessibility" -> accessibility(arg)
            "notify" -> Notifications.post(app, parts[0], parts.getOrElse(1) { "" }, parts.getOrElse(2) { "" })
            "show", "keyboard" -> Screen.show(app, Screen.layOut(app, parts.drop(1)), parts[0], keyboard = cmd == "keyboard")
            "close" -> Screen.close(app, arg)
            "termux" -> out.println(Termux.shell(arg))
            "boot" -> app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
            "later" -> later(arg.toLong())
            "hear" -> heard = arg
            "screen" -> when (arg) {
                "off", "on" -> {
                    shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(arg == "on")
                    app.sendBroadcast(Intent(if (arg == "on") Intent.ACTION_SCREEN_ON else Intent.ACTION_SCREEN_OFF))
                }
                else -> Unit
            }
            "return" -> { controller.pause().resume(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
            "dialog" -> dialog(arg)
            "wait" -> waitFor(arg.toLong())
            "shot" -> shot(File(arg))
            "app" -> parts[0].split(Regex("\\s+"), limit = 2).let { p -> installApp(p[0], p.getOrElse(1) { p[0] }, parts.drop(1)) }
            else -> error("unknown step: $step")
        }
        settle()
    }

    /** Taps the [nth] clickable text reading [text] (the first by default), or else the [nth] control without text after a text reading [text] (such as a colour swatch). */
    fun tap(text: String, nth: Int = 1) {
        var seen = 0
        var afterLabel = false
        var bare = 0
        val view = find { it is TextView && it.text.toString() == text && it.isClickable && ++seen == nth }
            ?: find { if (it is TextView && it.text.toString() == text) afterLabel = true; afterLabel && it !is TextView && it !is ViewGroup && it.isClickable && ++bare == nth }
            ?: find { it is TextView && it.text.toString() == text }?.takeIf { nth == 1 } ?: error("nothing on screen reads \"$text\" #$nth")
        view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
        view.performClick()
        settle()
    }

    /** Types into the field whose hint is [label], or the field that follows a text reading [label]. */
    fun type(label: String, text: String) {
        val field = field(label) ?: error("no field \"$label\" on screen")
        field.requestFocus()
        field.setText(text)
        settle()
    }

    private fun field(label: String): EditText? {
        var afterLabel = false
        return find {
            if (it is EditText) (afterLabel || it.hint?.toString() == label)
            else { if (it is TextView && it.text.toString() == label) afterLabel = true; false }
        } as EditText?
    }

    fun pick(value: String) {
        var index = -1
        val spinner = find { v ->
            v is Spinner && (0 until (v.adapter?.count ?: 0)).firstOrNull { v.adapter.getItem(it).toString() == value }
                ?.also { index = it } != null
        } as Spinner? ?: error("no list offers \"$value\"")
        spinner.setSelection(index)
        settle()
    }

    /** Presses a button (or list item) of the open dialog. */
    fun dialog(button: String) {
        val d = openDialog() ?: error("no dialog is open")
        val buttons = listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)
        val pressed = (d as? AlertDialog)?.let { a -> buttons.map { a.getButton(it) }.firstOrNull { it != null && it.isShown && it.text.toString() == button } }
        if (pressed != null) pressed.performClick()
        else {
            val list = (d as? AlertDialog)?.listView
            val pos = list?.let { l -> (0 until l.count).firstOrNull { l.adapter.getItem(it).toString() == button } }
            if (list != null && pos != null) list.performItemClick(list.getChildAt(pos - list.firstVisiblePosition), pos, list.getItemIdAtPosition(pos))
            else return tap(button)
        }
        settle()
    }

    /**
     * Installs an app [pkg] labelled [label] with a launcher activity, as installing it from a store
     * would, and an activity for each of [takes]: `share` (text), `link <host>` (https deep links),
     * `voice` (VOICE_COMMAND), `store` (market:// pages); `no launcher` leaves the launcher activity out.
     */
    fun installApp(pkg: String, label: String, takes: List<String> = emptyList()) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        fun activity(name: String, filter: IntentFilter) = ComponentName(pkg, "$pkg.$name").let {
            pm.addActivityIfNotPresent(it).nonLocalizedLabel = label
            pm.addIntentFilterForActivity(it, filter)
        }
        if ("no launcher" !in takes) activity("MainActivity", IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        for (take in takes - "no launcher") {
            val (what, host) = take.split(Regex("\\s+"), limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            activity(what.replaceFirstChar(Char::uppercase), when (what) {
                "share" -> IntentFilter(Intent.ACTION_SEND).apply { addDataType("text/plain") }
                "link" -> IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https"); addDataAuthority(host, null) }
                "voice" -> IntentFilter(Intent.ACTION_VOICE_COMMAND)
                "store" -> IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("market") }
                else -> error("an app takes share, link <host>, voice or store, not $take")
            }.apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        settle()
    }

    /** Switches on the app's accessibility service [name] (its class's simple name), as the accessibility settings do. */
    @Suppress("UNCHECKED_CAST")
    fun accessibility(name: String) {
        val service = app.packageManager.queryIntentServices(Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(app.packageName), 0)
            .firstOrNull { it.serviceInfo.name.substringAfterLast('.') == name } ?: error("no accessibility service $name in the manifest")
        Screen.connect(app, Class.forName(service.serviceInfo.name) as Class<AccessibilityService>)
    }

    /** Lets [minutes] pass for the phone's alarm clock: each alarm of the app due by then fires. */
    fun later(minutes: Long) {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val until = System.currentTimeMillis() + minutes * 60_000
        alarms.scheduledAlarms.filter { it.triggerAtTime <= until }.forEach { alarms.fireAlarm(it) }
    }

    /** Lets [ms] milliseconds pass while background work finishes and posts back to the UI. */
    fun waitFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        var last = System.currentTimeMillis()
        while (last < end) {
            Thread.sleep(50)
            // The UI thread's clock moves as far as the machine's did.
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            runServices()
        }
        settle()
    }

    /** Runs what is due on the UI thread, answers a folder picker ([DocumentTree]) and starts or stops the services the app asked for. */
    fun settle() {
        if (::controller.isInitialized) DocumentTree.answer(controller.get())
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); runServices(); speech(); Screen.dispatchChanges() }
    }

    /** The phone's speech services: a recognizer that listens gives what the microphone [heard]; a new TextToSpeech is ready. */
    private fun speech() {
        val listening = ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it) }?.takeIf { !it.isDestroyed && it.lastRecognizerIntent != null }
        if (listening != null && heard != null) {
            listening.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(heard)) })
            heard = null
        }
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        if (tts != null && tts !== voice) { voice = tts; spoken = 0; shadowOf(tts).onInitListener?.onInit(TextToSpeech.SUCCESS) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun runServices() {
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            if (Termux.handles(intent)) { Termux.run(app, intent); continue }
            val name = intent.component?.takeIf { it.packageName == app.packageName }?.className ?: continue
            val running = services[name]
            if (running != null) running.withIntent(intent).startCommand(0, ++startId)
            else services[name] = Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().startCommand(0, ++startId)
        }
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            intent.component?.className?.let { services.remove(it)?.destroy() }
        }
        services.entries.removeAll { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps [button] in the row or card that shows [text] (several rows have e.g. a "Delete"). */
    fun tapIn(text: String, button: String) {
        var v: View? = find { it is TextView && text in it.text.toString() + (it.hint ?: "") } ?: error("nothing on screen shows \"$text\"")
        while (v != null) {
            (v as? ViewGroup)?.let { g -> views(g).firstOrNull { it is TextView && it.isClickable && it.text.toString() == button } }
                ?.let { it.performClick(); settle(); return }
            v = v.parent as? View
        }
        error("no \"$button\" near \"$text\"")
    }

    /** The app's windows, bottom to top: the activity, overlays, dialogs. */
    fun windows(): List<Pair<String, View>> {
        val wm = WindowManagerGlobal.getInstance()
        return wm.viewRootNames.mapNotNull { name -> wm.getRootView(name)?.takeIf { it.isShown }?.let { name.substringBefore("/android.view.ViewRootImpl") to it } }
    }

    private fun openDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** First visible view matching [test], searching the top window first; an open dialog is modal. */
    private fun find(test: (View) -> Boolean): View? {
        val dialogRoot = openDialog()?.window?.decorView
        for ((_, root) in windows().asReversed()) {
            views(root).firstOrNull(test)?.let { return it }
            if (root == dialogRoot) return null
        }
        return null
    }

    private fun views(v: View): Sequence<View> = sequence {
        if (!v.isShown) return@sequence
        yield(v)
        if (v is ViewGroup && v !is AdapterView<*>) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
    }

    /** What the screen shows, as text. */
    fun screen(): String = buildString {
        val dialogRoot = openDialog()?.window?.decorView
        for ((name, root) in windows()) {
            appendLine(when {
                root == dialogRoot -> "=== dialog ==="
                root == controller.get().window.decorView -> "=== $name ==="
                Screen.owner(root) != null -> "=== ${if (Screen.isKeyboard(root)) "keyboard" else "app"} ${Screen.owner(root)} ==="
                else -> "=== overlay ${name.ifEmpty { root.javaClass.simpleName }} ==="
            })
            lines(root, this)
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount()
            appendLine("toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        voice?.let { shadowOf(it).spokenTextList }?.let { said -> said.drop(spoken).forEach { appendLine("spoken: $it") }; spoken = said.size }
        while (true) {
            val i: Intent = shadowOf(app).nextStartedActivity ?: break
            appendLine("opened: ${listOfNotNull(i.action, i.dataString, i.component?.flattenToShortString(), i.type).joinToString(" ")}")
        }
        services.keys.forEach { appendLine("service running: ${it.substringAfterLast('.')}") }
    }

    fun printScreen() = out.print(screen())

    private fun lines(v: View, sb: StringBuilder) {
        if (!v.isShown) return
        if (v is LinearLayout && v.orientation == LinearLayout.HORIZONTAL) {
            val row = views(v).mapNotNull { describe(it) }.joinToString("   ")
            if (row.isNotBlank()) sb.appendLine(row)
            return
        }
        describe(v)?.let { sb.appendLine(it) }
        if (v is ViewGroup && v !is AdapterView<*>) for (i in 0 until v.childCount) lines(v.getChildAt(i), sb)
    }

    private fun describe(v: View): String? = when {
        v is Spinner -> "<${v.selectedItem ?: ""} ▾>"
        v is ListView -> (0 until (v.adapter?.count ?: 0)).joinToString("\n") { i ->
            (if (v.choiceMode != ListView.CHOICE_MODE_NONE) (if (v.isItemChecked(i)) "[x] " else "[ ] ") else "• ") + v.adapter.getItem(i)
        }.ifEmpty { null }
        v is CompoundButton -> (if (v.isChecked) "[x] " else "[ ] ") + v.text
        v is EditText -> "[${v.hint ?: ""}: ${v.transformationMethod?.getTransformation(v.text, v) ?: v.text}]"
        v !is TextView && v !is ViewGroup && v.isClickable && !v.contentDescription.isNullOrEmpty() -> "[ ${v.contentDescription} ]"
        v is TextView && v.text.isNotEmpty() -> if (v.hasOnClickListeners() || v is android.widget.Button) "[ ${v.text} ]" else v.text.toString()
        v is ProgressBar && !v.isIndeterminate -> "(${v.progress}/${v.max})"
        else -> null
    }

    /** Writes a PNG of what the window shows: the activity, overlays at their place, a dialog centred over a dim. */
    fun shot(file: File) {
        val decor = controller.get().window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val dialogRoot = openDialog()?.window?.decorView
        for ((_, root) in windows()) {
            if (root.width == 0 || root.height == 0) continue
            canvas.save()
            val lp = root.layoutParams as? WindowManager.LayoutParams
            if (root == dialogRoot) canvas.drawColor(Color.argb(128, 0, 0, 0))
            if (root != decor) {
                val g = lp?.gravity ?: Gravity.CENTER
                val x = if (g and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.CENTER_HORIZONTAL || root == dialogRoot) (bitmap.width - root.width) / 2 + (lp?.x ?: 0)
                    else if (g and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.RIGHT) bitmap.width - root.width - (lp?.x ?: 0) else lp?.x ?: 0
                val y = if (g and Gravity.VERTICAL_GRAVITY_MASK == Gravity.CENTER_VERTICAL || root == dialogRoot) (bitmap.height - root.height) / 2 + (lp?.y ?: 0)
                    else if (g and Gravity.VERTICAL_GRAVITY_MASK == Gravity.BOTTOM) bitmap.height - root.height - (lp?.y ?: 0) else lp?.y ?: 0
                canvas.translate(x.toFloat(), y.toFloat())
            }
            root.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        out.println("shot: ${file.path} (${bitmap.width}x${bitmap.height})")
    }

    companion object {
        /** Drops the app's process-wide singletons, as a new process starts without them. */
        fun newProcess() {
            for ((cls, field) in listOf(BuddyMesh::class.java to "INSTANCE", BuddyPrefs::class.java to "instance"))
                cls.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }
}
