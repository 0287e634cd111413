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
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.view.accessibility.AccessibilityNodeInfo
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.shadows.ShadowNativeBitmap
import java.util.WeakHashMap
import java.util.concurrent.Executor
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * Stands in for what Android gives an accessibility service, which Robolectric lacks (use with
 * `@Config(shadows = [Screen::class, Screen.Pixels::class])`): the active window is the app's
 * topmost window, its nodes built from the views (text, hint, bounds, clickable, editable,
 * password) and acting on those views as Android does (click, set text); a gesture taps the
 * clickable view under its point or scrolls the view under a swipe; a screenshot draws the app's
 * windows. [connect] switches a service on as the user does in the accessibility settings;
 * [show] lays out a screen of the run's own as the topmost window.
 */
@Implements(AccessibilityService::class)
class Screen : ShadowAccessibilityService() {

    @Implementation
    override fun getRootInActiveWindow(): AccessibilityNodeInfo? = onMain { windows().lastOrNull()?.let(::node) }

    @Implementation
    override fun dispatchGesture(gesture: GestureDescription, callback: AccessibilityService.GestureResultCallback?, handler: Handler?): Boolean {
        // approximate() gives (fraction, x, y) triples along the stroke.
        val p = gesture.getStroke(0).path.approximate(0.5f)
        val (x, y, toX, toY) = listOf(p[1], p[2], p[p.size - 2], p[p.size - 1])
        (handler ?: main).post {
            val under = windows().lastOrNull()?.let { root -> views(root).filter { it.isShown && hit(it, x, y) }.toList() }.orEmpty()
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

    /** The pixels of a screenshot's buffer: what [takeScreenshot] drew into it. */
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

        /** Switches the accessibility service [cls] on, as the user does in the settings, and connects it. */
        fun <T : AccessibilityService> connect(app: Application, cls: Class<T>): T {
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, ComponentName(app, cls).flattenToString())
            val service = Robolectric.buildService(cls).create().get()
            AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
            return service
        }

        /** Lays out [root] as a full-screen window above the app's windows. */
        fun show(app: Application, root: View) = onMain {
            app.getSystemService(WindowManager::class.java)!!.addView(root, WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0, PixelFormat.OPAQUE))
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
        private fun node(view: View): AccessibilityNodeInfo {
            val node = AccessibilityNodeInfo.obtain(view)
            view.onInitializeAccessibilityNodeInfo(node)
            shadowOf(node).setOnPerformActionListener { action, args -> onMain { view.performAccessibilityAction(action, args) } }
            if (view is ViewGroup) for (i in 0 until view.childCount) view.getChildAt(i).takeIf(View::isShown)?.let { shadowOf(node).addChild(node(it)) }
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
