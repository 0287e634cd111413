package com.evsatra.buddy.browser

import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.evsatra.buddy.util.Ui

/**
 * Drags a browser page window by moving its layout position. A short tap with no real drag
 * is not consumed, so it still reaches the views beneath the finger.
 */
class WindowDragListener(
    private val layout: WindowManager.LayoutParams,
    private val engine: BrowserEngine,
    private val root: BrowserEngine.PageWindowRoot,
) : View.OnTouchListener {
    private var startX = 0
    private var startY = 0
    private var downRawX = 0f
    private var downRawY = 0f
    private var dragging = false

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downRawX = event.rawX; downRawY = event.rawY
                // Deltas use raw screen coordinates from the down point, so the window moving
                // under the finger does not skew them.
                startX = layout.x; startY = layout.y
                dragging = false
                // Don't consume, so child views keep receiving their own taps.
                return false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - downRawX
                val dy = event.rawY - downRawY
                // Movement under 6 dp either way stays a tap and is not consumed. Once past it,
                // dragging holds until UP or CANCEL, even if the finger returns.
                if (!dragging && (kotlin.math.abs(dx) > Ui.dp(engine.context, 6) || kotlin.math.abs(dy) > Ui.dp(engine.context, 6))) {
                    dragging = true
                }
                if (dragging) {
                    layout.x = startX + dx.toInt()
                    layout.y = startY + dy.toInt()
                    // If the window manager is null or the update throws, the new position is kept
                    // in the layout but not applied.
                    runCatching { engine.windowManager?.updateViewLayout(root, layout) }
                    return true
                }
                return false
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val wasDragging = dragging
                dragging = false
                // Consume ONLY if a real drag happened, so a plain tap still reaches the view
                // beneath this finger via normal dispatch.
                return wasDragging
            }
        }
        return false
    }
}
