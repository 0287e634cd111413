package com.evsatra.buddy.omni

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The omni auto-prompt: a second accessibility service that finishes a dispatch the router
 * queued with [enqueue]. When the target app comes to the front it types the prompt into the
 * app's text field, presses send, waits for the screen to settle and publishes the reply to
 * [OmniCapture] (or a failure there).
 */
class OmniAccessibilityBridge : AccessibilityService() {

    private val main = Handler(Looper.getMainLooper())
    private val capture = Runnable { captureReply() }

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        OmniCapture.bind(this)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        val job = queue.peek() ?: return
        if (event?.packageName?.toString() != job.packageName) return
        if (System.currentTimeMillis() - job.queuedAt > GIVE_UP_MS) {
            queue.poll()
            OmniCapture.fail(this, job.packageName, if (job.sent) "gave up: no reply within ${GIVE_UP_MS / 1000} s"
                else "gave up: no text field and send button to use within ${GIVE_UP_MS / 1000} s")
            return
        }
        val root = rootInActiveWindow ?: return
        // Typing and sending happen on separate events, since most apps show send only once the
        // field holds text.
        if (!job.typed) {
            val field = find(root) { it.isEditable } ?: return
            job.typed = field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, Bundle().apply {
                putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, job.prompt)
            })
            return
        }
        if (!job.sent) {
            val send = find(root) { node ->
                node.isClickable && listOf(node.contentDescription, node.text)
                    .any { it?.toString()?.lowercase(Locale.US)?.contains("send") == true }
            } ?: return
            job.sent = send.performAction(AccessibilityNodeInfo.ACTION_CLICK)
            if (job.sent) OmniCapture.progress("sent the prompt to ${job.packageName}; waiting for the reply")
            return
        }
        // Every change restarts the wait, so the reply is read once the screen holds still.
        main.removeCallbacks(capture)
        main.postDelayed(capture, SETTLE_MS)
    }

    override fun onInterrupt() = Unit

    override fun onDestroy() {
        main.removeCallbacks(capture)
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        if (instance === this) instance = null
        return super.onUnbind(intent)
    }

    /** Read the settled screen: the text after the last line holding the prompt is the reply. */
    private fun captureReply() {
        val job = queue.peek()?.takeIf { it.sent } ?: return
        val root = rootInActiveWindow ?: return
        if (root.packageName?.toString() != job.packageName) return
        val lines = ArrayList<String>()
        collect(root, lines)
        val key = job.prompt.trim().take(40)
        val at = lines.indexOfLast { key.isNotEmpty() && it.contains(key) }
        val reply = lines.drop(at + 1).joinToString("\n")
        queue.poll()
        if (reply.isBlank()) OmniCapture.fail(this, job.packageName, "the app showed no reply text")
        else OmniCapture.publish(this, job.packageName, reply)
    }

    private fun find(node: AccessibilityNodeInfo?, test: (AccessibilityNodeInfo) -> Boolean): AccessibilityNodeInfo? {
        if (node == null) return null
        if (test(node)) return node
        for (i in 0 until node.childCount) find(node.getChild(i), test)?.let { return it }
        return null
    }

    private fun collect(node: AccessibilityNodeInfo?, out: MutableList<String>) {
        if (node == null || out.size > 400) return
        node.text?.toString()?.trim()?.takeIf { it.isNotEmpty() && !node.isEditable }?.let(out::add)
        for (i in 0 until node.childCount) collect(node.getChild(i), out)
    }

    /** One queued prompt for one app package. */
    private class Job(val packageName: String, val prompt: String) {
        val queuedAt = System.currentTimeMillis()
        @Volatile var typed = false
        @Volatile var sent = false
    }

    companion object {
        private const val SETTLE_MS = 4_000L
        private const val GIVE_UP_MS = 180_000L
        private val queue = ConcurrentLinkedQueue<Job>()
        @Volatile private var instance: OmniAccessibilityBridge? = null

        /** Queue [prompt] for the app [packageName]; it is typed once that app is on screen. */
        fun enqueue(packageName: String, prompt: String) {
            queue.add(Job(packageName, prompt))
            OmniCapture.progress("queued a prompt for $packageName")
        }

        fun cancelAll() {
            queue.clear()
            OmniCapture.progress("idle")
        }

        fun isEnabled(context: Context): Boolean {
            val enabled = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ) ?: return false
            val self = ComponentName(context, OmniAccessibilityBridge::class.java)
            return enabled.split(':').any { ComponentName.unflattenFromString(it) == self }
        }

        /** One short line for the status bar of the omni section. */
        fun status(context: Context): String = when {
            !isEnabled(context) -> "omni bridge off"
            instance == null -> "omni bridge enabled, not connected yet"
            else -> "omni bridge on · ${queue.size} queued · ${OmniCapture.statusLine}"
        }
    }
}
