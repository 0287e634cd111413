package com.evsatra.buddy.device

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
import android.os.Looper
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
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.PrintStream
import java.time.Duration

/**
 * The device: runs the app inside Robolectric the way Android would and drives it by what the
 * screen shows. [launch] starts the manifest's launcher activity; [tap], [type], [pick], [dialog]
 * and [waitFor] act like a user; [installApp] puts a launcher app on the device; [screen] reads
 * out every visible text of the app's windows (the
 * activity, an open dialog, overlay windows the app added), the last toast and any screen the app
 * asked Android to open; [shot] writes a PNG of the window. Services of the app's own package
 * that the app starts (or stops) are created, started and destroyed after each step, as Android
 * would. Used by [DeviceRunner] (steps from a file) and usable from tests.
 */
class Device(private val out: PrintStream = System.out) {
    lateinit var controller: ActivityController<*>
    val app: Application get() = RuntimeEnvironment.getApplication()
    /** Running services of the app, by class name. */
    val services = linkedMapOf<String, ServiceController<out Service>>()
    private var startId = 0
    private var toastsSeen = 0

    /** Starts the launcher activity named in the manifest, as tapping the app icon does. */
    @Suppress("UNCHECKED_CAST")
    fun launch(): Device {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no launcher activity in the manifest")
        val cls = Class.forName(intent.component!!.className) as Class<android.app.Activity>
        Termux.installFromProperty(app)
        controller = Robolectric.buildActivity(cls, intent).setup()
        settle()
        return this
    }

    /** Runs one line of a steps file. */
    fun run(step: String) {
        val (cmd, arg) = step.trim().split(Regex("\\s+"), limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        when (cmd) {
            "tap" -> Regex("(.*) #(\\d+)").matchEntire(arg)?.let { tap(it.groupValues[1], it.groupValues[2].toInt()) } ?: tap(arg)
            "type" -> arg.split(Regex(" =( |$)"), limit = 2).let { type(it[0].trim(), it.getOrElse(1) { "" }) }
            "pick" -> pick(arg)
            "grant" -> if (arg == "overlay") org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true) else shadowOf(app).grantPermissions(arg)
            "dialog" -> dialog(arg)
            "wait" -> waitFor(arg.toLong())
            "screen" -> Unit
            "shot" -> shot(File(arg))
            "app" -> arg.split(Regex("\\s+"), limit = 2).let { p -> installApp(p[0], p.getOrElse(1) { p[0] }) }
            else -> error("unknown step: $step")
        }
    }

    /** Taps the [nth] clickable text reading [text] (the first by default). */
    fun tap(text: String, nth: Int = 1) {
        var seen = 0
        val view = find { it is TextView && it.text.toString() == text && it.isClickable && ++seen == nth }
            ?: find { it is TextView && it.text.toString() == text }?.takeIf { nth == 1 } ?: error("nothing on screen reads \"$text\" #$nth")
        view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
        view.performClick()
        settle()
    }

    /** Types into the field whose hint is [label], or the field that follows a text reading [label]. */
    fun type(label: String, text: String) {
        var afterLabel = false
        val field = find {
            if (it is EditText) (afterLabel || it.hint?.toString() == label)
            else { if (it is TextView && it.text.toString() == label) afterLabel = true; false }
        } as EditText? ?: error("no field \"$label\" on screen")
        field.requestFocus()
        field.setText(text)
        settle()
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

    /** Installs an app [pkg] labelled [label] with a launcher activity, as installing it from a store would. */
    fun installApp(pkg: String, label: String) {
        val activity = ComponentName(pkg, "$pkg.MainActivity")
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        pm.addActivityIfNotPresent(activity).apply { nonLocalizedLabel = label }
        pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        settle()
    }

    /** Lets [ms] milliseconds pass while background work finishes and posts back to the UI. */
    fun waitFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            runServices()
            Thread.sleep(50)
        }
        settle()
    }

    /** Runs what is due on the UI thread, answers a folder picker ([DocumentTree]) and starts or stops the services the app asked for. */
    fun settle() {
        if (::controller.isInitialized) DocumentTree.answer(controller.get())
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); runServices() }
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
                else -> "=== overlay ${name.ifEmpty { root.javaClass.simpleName }} ==="
            })
            lines(root, this)
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount()
            appendLine("toast: ${ShadowToast.getTextOfLatestToast()}")
        }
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
