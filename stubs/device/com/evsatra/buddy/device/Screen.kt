package com.evsatra.buddy.device

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.app.Application
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorSpace
import android.graphics.PixelFormat
import android.hardware.HardwareBuffer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.shadows.ShadowNativeBitmap
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executor
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * Stands in for what Android gives an accessibility service, which Robolectric lacks (a shadow of
 * every run, listed in robolectric.properties): the active window is the topmost window that is
 * not a keyboard, its nodes built from the views (text, hint, description, bounds, clickable,
 * editable, password) and acting on those views as Android does (click, set text); the window
 * list holds every window, topmost first, a keyboard as an input-method window; a gesture taps the clickable
 * view under its point or scrolls the view under a swipe; a screenshot draws the windows.
 * [connect] switches a service on as the user does in the accessibility settings; [show] lays out
 * another app's screen (or keyboard) as the topmost window, and [dispatchChanges] sends the
 * connected services an event for each such window whose content changed, as Android does.
 */
@Implements(AccessibilityService::class)
class Screen : ShadowAccessibilityService() {

    @Implementation
    override fun getRootInActiveWindow(): AccessibilityNodeInfo? = onMain { windows().lastOrNull { it !in keyboards }?.let(::node) }

    @Implementation
    override fun getWindows(): List<AccessibilityWindowInfo> = onMain {
        windows().asReversed().map { root ->
            AccessibilityWindowInfo.obtain().also { w ->
                shadowOf(w).setType(if (root in keyboards) AccessibilityWindowInfo.TYPE_INPUT_METHOD else AccessibilityWindowInfo.TYPE_APPLICATION)
                shadowOf(w).setRoot(node(root))
            }
        }
    }

    @Implementation
    override fun dispatchGesture(gesture: GestureDescription, callback: AccessibilityService.GestureResultCallback?, handler: Handler?): Boolean {
        // approximate() gives (fraction, x, y) triples along the stroke.
        val p = gesture.getStroke(0).path.approximate(0.5f)
        val (x, y, toX, toY) = listOf(p[1], p[2], p[p.size - 2], p[p.size - 1])
        (handler ?: main).post {
            val under = windows().asReversed().map { root -> views(root).filter { it.isShown && hit(it, x, y) }.toList() }.firstOrNull { it.isNotEmpty() }.orEmpty()
            if (x == toX && y == toY) under.lastOrNull { it.isClickable }?.performClick()
            else under.lastOrNull { it.canScrollVertically(1) || it.canScrollVertically(-1) }?.scrollBy((x - toX).toInt(), (y - toY).toInt())
            callback?.onCompleted(gesture)
        }
        return true
    }

    @Implementation
    override fun takeScreenshot(displayId: Int, executor: Executor, callback: AccessibilityService.TakeScreenshotCallback) {
        executor.execute {
            val shot = onMain(::draw)
            val buffer = HardwareBuffer.create(shot.width, shot.height, HardwareBuffer.RGBA_8888, 1,
                HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE or HardwareBuffer.USAGE_CPU_READ_OFTEN)
            shots[buffer] = shot
            callback.onSuccess(AccessibilityService.ScreenshotResult(buffer, ColorSpace.get(ColorSpace.Named.SRGB), SystemClock.elapsedRealtimeNanos()))
        }
    }

    /** The pixels of a screenshot's buffer: what [takeScreenshot] drew into it (with native graphics: `@Config(shadows = [Screen.Pixels::class])`). */
    @Implements(Bitmap::class, callNativeMethodsByDefault = true, isInAndroidSdk = false)
    class Pixels : ShadowNativeBitmap() {
        companion object {
            // Typed Any? only so that Kotlin lets it stand beside the inherited one; it gives a Bitmap.
            @JvmStatic
            @Implementation
            fun nativeWrapHardwareBufferBitmap(buffer: HardwareBuffer, colorSpace: Long): Any? = shots[buffer]?.copy(Bitmap.Config.ARGB_8888, false)
        }
    }

    companion object {
        private val main get() = Handler(Looper.getMainLooper())
        private val shots = WeakHashMap<HardwareBuffer, Bitmap>()
        /** Other apps' windows by their package, the keyboards among them, and what each showed last. */
        private val owners = WeakHashMap<View, String>()
        private val keyboards = Collections.newSetFromMap(WeakHashMap<View, Boolean>())
        private val shown = WeakHashMap<View, String>()
        private val connected = mutableListOf<ServiceController<out AccessibilityService>>()

        /** A new phone: no other app on screen and no service switched on. */
        fun reset() {
            owners.clear(); keyboards.clear(); shown.clear()
            connected.forEach { it.destroy() }
            connected.clear()
        }

        /** Switches the accessibility service [cls] on, as the user does in the settings, and connects it. */
        fun <T : AccessibilityService> connect(app: Application, cls: Class<T>): T {
            val on = Settings.Secure.getString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                listOfNotNull(on?.ifEmpty { null }, ComponentName(app, cls).flattenToString()).joinToString(":"))
            val controller = Robolectric.buildService(cls).create()
            AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(controller.get())
            connected += controller
            return controller.get()
        }

        /** Lays out [root] as the screen of the app [pkg] above the other windows: full-screen, or at the bottom as a [keyboard]. */
        fun show(app: Application, root: View, pkg: String, keyboard: Boolean = false) = onMain {
            owners[root] = pkg
            if (keyboard) keyboards += root
            app.getSystemService(WindowManager::class.java)!!.addView(root, WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, if (keyboard) WindowManager.LayoutParams.WRAP_CONTENT else WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0, PixelFormat.OPAQUE).apply { if (keyboard) gravity = Gravity.BOTTOM })
        }

        /** Closes the windows of the app [pkg]. */
        fun close(app: Application, pkg: String) = onMain {
            owners.filterValues { it == pkg }.keys.forEach { app.getSystemService(WindowManager::class.java)!!.removeView(it); owners.remove(it) }
        }

        /**
         * Another app's screen from [items], top to bottom: `field <hint>`, `password <hint>`,
         * `button <text>`, `icon <description>` (a control without text) or a plain text. A button
         * or icon `> <answer>` answers a press as a chat app does: it shows what its fields hold,
         * then the answer.
         */
        fun layOut(app: Application, items: List<String>): View = LinearLayout(app).apply {
            orientation = LinearLayout.VERTICAL
            val fields = mutableListOf<EditText>()
            for (item in items) {
                val (kind, rest) = item.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                val (label, answer) = rest.split(" > ", limit = 2).let { it[0] to it.getOrNull(1) }
                val press = View.OnClickListener {
                    (fields.map { it.text.toString() }.filter { it.isNotEmpty() } + answer!!).forEach { addView(TextView(app).apply { text = it }) }
                }
                addView(when (kind) {
                    "field", "password" -> EditText(app).apply {
                        hint = rest
                        if (kind == "password") inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                        fields += this
                    }
                    "button" -> Button(app).apply { text = label; answer?.let { setOnClickListener(press) } }
                    "icon" -> View(app).apply { contentDescription = label; isClickable = true; minimumHeight = 96; answer?.let { setOnClickListener(press) } }
                    else -> TextView(app).apply { text = item }
                }, LinearLayout.LayoutParams(-1, -2))
            }
        }

        /** The package of another app's window [root], or null for the app's own. */
        fun owner(root: View): String? = owners[root]

        fun isKeyboard(root: View) = root in keyboards

        /** Sends the connected services a content-changed event for each other app's window that shows something new. */
        fun dispatchChanges() {
            for ((root, pkg) in owners.entries.toList()) {
                val now = views(root).filter(View::isShown).joinToString("\n") { (it as? TextView)?.text ?: "" }
                if (shown.put(root, now) == now) continue
                connected.forEach { it.get().onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).apply { packageName = pkg }) }
            }
        }

        /** The app's shown windows, bottom to top. */
        private fun windows(): List<View> = WindowManagerGlobal.getInstance().let { wm ->
            wm.viewRootNames.mapNotNull { wm.getRootView(it)?.takeIf(View::isShown) }
        }

        private fun views(v: View): Sequence<View> = sequence {
            yield(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
        }

        private fun hit(v: View, x: Float, y: Float): Boolean {
            val at = IntArray(2).also(v::getLocationOnScreen)
            return x >= at[0] && x < at[0] + v.width && y >= at[1] && y < at[1] + v.height
        }

        /** The node of [view] and its shown children; actions on it act on the view. */
        private fun node(view: View, pkg: String? = owners[view]): AccessibilityNodeInfo {
            val node = AccessibilityNodeInfo.obtain(view)
            view.onInitializeAccessibilityNodeInfo(node)
            pkg?.let { node.packageName = it }
            shadowOf(node).setOnPerformActionListener { action, args -> onMain { view.performAccessibilityAction(action, args) } }
            if (view is ViewGroup) for (i in 0 until view.childCount) view.getChildAt(i).takeIf(View::isShown)?.let { shadowOf(node).addChild(node(it, pkg)) }
            return node
        }

        /** The app's windows drawn where they are on the screen. */
        private fun draw(): Bitmap {
            val size = RuntimeEnvironment.getApplication().resources.displayMetrics
            val shot = Bitmap.createBitmap(size.widthPixels, size.heightPixels, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(shot)
            for (root in windows()) {
                val at = IntArray(2).also(root::getLocationOnScreen)
                canvas.save()
                canvas.translate(at[0].toFloat(), at[1].toFloat())
                root.draw(canvas)
                canvas.restore()
            }
            return shot
        }

        /** Runs [block] on the UI thread (the test's thread, which idles the looper) and waits for it. */
        private fun <T> onMain(block: () -> T): T {
            if (Looper.myLooper() == Looper.getMainLooper()) return block()
            val task = FutureTask(block)
            main.post(task)
            return task.get(10, TimeUnit.SECONDS)
        }
    }
}
