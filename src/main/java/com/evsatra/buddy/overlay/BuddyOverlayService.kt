/*
 * Runs the floating buddy as a foreground service, driven by one frame loop on the main handler.
 * onCreate brings up the notification, joins the approval broker, builds the motion engine at the
 * stored position, adds the overlay windows and posts the first frame; each frame then steps the
 * engine and moves the touch window to match. Touches on that window go through a GestureDetector
 * that feeds the engine and opens the chat panel, the radial menu or speech input. Chat sends run
 * in a main-thread coroutine scope. onDestroy undoes all of this and saves the position as screen
 * fractions.
 */
package com.evsatra.buddy.overlay

import android.Manifest
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.ContextThemeWrapper
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.evsatra.buddy.MainActivity
import com.evsatra.buddy.R
import com.evsatra.buddy.ai.BuddyBrain
import com.evsatra.buddy.bridge.BuddyAccessibilityService
import com.evsatra.buddy.core.BuddyMotionEngine
import com.evsatra.buddy.gl.BuddyFrame
import com.evsatra.buddy.gl.BuddyGLSurfaceView
import com.evsatra.buddy.mesh.ApprovalRequest
import com.evsatra.buddy.mesh.BuddyMesh
import com.evsatra.buddy.security.ApprovalBroker
import com.evsatra.buddy.util.Ui
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * The floating buddy's foreground service. While it runs it keeps the "buddy_overlay"
 * notification up and is the approval surface: MainActivity shows no approval dialog while the
 * service runs, so every request gets an Approve / Deny dialog over the other apps here.
 *
 * The buddy is a full-screen, untouchable [BuddyGLSurfaceView] window (only where OpenGL ES 3 is
 * available) drawn each frame from [BuddyMotionEngine] and the stored customization, plus a small
 * touch window that follows it: tap for the chat panel, drag to move, double-tap for the radial
 * menu, long-press to talk. Its position is kept in BuddyPrefs. Intents carry
 * [ACTION_TOGGLE_PANEL], [ACTION_SHOW_RADIAL] or [ACTION_REFRESH]; REFRESH and
 * BuddyMesh.onBuddyStyleChanged re-apply the customization.
 */
class BuddyOverlayService : Service() {

    private val main = Handler(Looper.getMainLooper())
    private val mesh by lazy { BuddyMesh.get(this) }
    private val approvals by lazy { BuddyMesh.get(this).security.approvals }
    /** Open approval dialogs by request id, so a request resolved elsewhere closes its dialog. */
    private val dialogs = HashMap<String, AlertDialog>()
    private val ui by lazy { ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault) }
    private val windows by lazy { getSystemService(WindowManager::class.java)!! }
    private val power by lazy { getSystemService(PowerManager::class.java)!! }
    /**
     * SupervisorJob keeps one failed send from cancelling the other sends in flight; onDestroy
     * cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var engine: BuddyMotionEngine
    private var glView: BuddyGLSurfaceView? = null
    private lateinit var touch: View
    private lateinit var touchLayout: WindowManager.LayoutParams
    private var panel: View? = null
    private var radial: View? = null
    private var transcript: TextView? = null
    private var tts: TextToSpeech? = null
    /**
     * Set by the first scroll of a gesture and cleared by a fling or by ACTION_UP, so exactly one
     * endDrag follows each beginDrag.
     */
    private var dragging = false
    /**
     * Event time of the previous scroll, so dragTo gets the seconds since the last move; events 20
     * ms apart give 0.02.
     */
    private var lastMoveAt = 0L
    /**
     * Zero means no frame has run yet; the first frame sets this and lastFrameAt to the same time,
     * so its step gets a delta of 0.
     */
    private var startedAt = 0L
    private var lastFrameAt = 0L

    private val approvalListener = object : ApprovalBroker.Listener {
        override fun onApprovalRequested(request: ApprovalRequest) {
            // Posted to the main handler, so the dialogs map and the windows are touched only on
            // the main thread, whichever thread the broker calls from.
            main.post { showApproval(request) }
        }

        override fun onApprovalResolved(id: String, approved: Boolean) {
            // The entry is removed before dismiss, so the dismiss listener's own remove finds
            // nothing left to remove.
            main.post { dialogs.remove(id)?.dismiss() }
        }
    }

    /** One motion step a frame: the GL view draws it and the touch window follows it. */
    private val frame = object : Runnable {
        override fun run() {
            val now = SystemClock.uptimeMillis()
            if (startedAt == 0L) { startedAt = now; lastFrameAt = now }
            val c = engine.customization
            // The buddy hides, and holds still, while the screen is off; it ducks while a keyboard is open.
            val off = c.hideOnScreenOff && !power.isInteractive
            // && binds tighter than ||, so this is off || (autoHide && keyboard shown); with no
            // connected BuddyAccessibilityService the window list is empty and the keyboard never
            // ducks the buddy.
            val ducked = off || c.autoHideWhenKeyboardOpen &&
                BuddyAccessibilityService.instance?.windows.orEmpty().any { it.type == AccessibilityWindowInfo.TYPE_INPUT_METHOD }
            // Only the buddy and its touch window duck for the keyboard.
            listOfNotNull(glView, touch).forEach { it.visibility = if (ducked) View.GONE else View.VISIBLE }
            // The panel and radial menu hide only when the screen is off, because the panel's own
            // text field is what opens the keyboard.
            listOfNotNull(panel, radial).forEach { it.visibility = if (off) View.GONE else View.VISIBLE }
            // The step gets the seconds since the last frame and since the first frame; 16 ms
            // later the delta is 0.016. While off no step runs, but lastFrameAt still advances, so
            // the first step after the screen comes back gets no large delta.
            if (!off) engine.step((now - lastFrameAt) / 1000f, (now - startedAt) / 1000f)
            lastFrameAt = now
            val s = engine.state
            glView?.render(BuddyFrame(s.xPx, s.yPx, s.bobPx, engine.bodyRadiusPx(), s.yawDeg, s.pitchDeg, s.rollDeg, c.bodyColor, c.accentColor, 1f + s.excitement))
            val r = engine.touchRadiusPx()
            // The touch window is a square of side 2r centred on the buddy: r = 40 at (500, 800)
            // gives an 80 × 80 window at (460, 760).
            touchLayout.width = (2 * r).toInt(); touchLayout.height = (2 * r).toInt()
            touchLayout.x = (s.xPx - r).toInt(); touchLayout.y = (s.yPx - r).toInt()
            windows.updateViewLayout(touch, touchLayout)
            // Re-posts itself every FRAME_MS until onDestroy removes the callback.
            main.postDelayed(this, FRAME_MS)
        }
    }

    private val gestures by lazy {
        GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            // onSingleTapConfirmed waits out the double-tap timeout, so a double tap never also
            // toggles the panel.
            override fun onSingleTapConfirmed(e: MotionEvent) = true.also { engine.react(); togglePanel() }
            override fun onDoubleTap(e: MotionEvent) = true.also { engine.hop(); showRadial() }
            override fun onLongPress(e: MotionEvent) = listen()
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
                // The first scroll of a gesture starts the drag at the finger; each later one
                // moves it and passes the seconds since the previous move.
                if (dragging) engine.dragTo(e2.rawX, e2.rawY, (e2.eventTime - lastMoveAt) / 1000f)
                else { dragging = true; engine.beginDrag(e2.rawX, e2.rawY) }
                lastMoveAt = e2.eventTime
                return true
            }
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float) = true.also {
                // A fling ends the drag with its velocity in pixels per second; without a fling,
                // ACTION_UP in the touch listener ends it at zero velocity.
                if (dragging) { dragging = false; engine.endDrag(vx, vy) }
            }
        })
    }

    /** Replies of [BuddyBrain.send] come back as its result, so only tools and errors show here. */
    private val chatListener = object : BuddyBrain.Listener {
        override fun onThinking() = Unit
        override fun onToolStarted(name: String, arguments: String) = say("⚙ $name…")
        // Only the first line of a tool result is shown, cut to 140 characters.
        override fun onToolFinished(name: String, result: String) = say("⚙ $name → ${result.lineSequence().first().take(140)}")
        override fun onReply(text: String) = Unit
        override fun onError(message: String) = say("⚠ $message")
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
        // Called at once, since startForegroundService requires the service to enter the
        // foreground soon after it starts.
        startForeground(NOTIFICATION_ID, notification())
        // Attached before the listener, so a request replayed to the listener finds a UI.
        approvals.attachUi()
        approvals.addListener(approvalListener)
        val metrics = resources.displayMetrics
        val prefs = mesh.prefs
        // The engine is sized to the display's pixel metrics as they are at creation.
        engine = BuddyMotionEngine(metrics.widthPixels.toFloat(), metrics.heightPixels.toFloat(), metrics.density, prefs.customization)
        // The stored position is a fraction of the screen, the same form onDestroy saves.
        engine.spawnAt(prefs.buddyFractionX, prefs.buddyFractionY)
        // Without OpenGL ES 3 (as on the JVM host) the buddy has its touch window but no drawing.
        if (getSystemService(ActivityManager::class.java)!!.deviceConfigurationInfo.reqGlEsVersion >= 0x30000) {
            // Android 12+ lets touches pass through another app's overlay only up to 0.8 opacity.
            glView = BuddyGLSurfaceView(this).also { windows.addView(it, overlay(MATCH_PARENT, MATCH_PARENT, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE).apply { alpha = 0.8f }) }
        }
        touch = View(this).apply { contentDescription = "Buddy" }
        touch.setOnTouchListener { _, e ->
            if (e.actionMasked == MotionEvent.ACTION_DOWN && engine.customization.lookAtTouches) engine.setLookAt(e.rawX, e.rawY)
            gestures.onTouchEvent(e)
            // gestures.onTouchEvent runs first, so a fling on this same ACTION_UP has already
            // cleared dragging and this endDrag is skipped.
            if (e.actionMasked == MotionEvent.ACTION_UP && dragging) { dragging = false; engine.endDrag(0f, 0f) }
            true
        }
        // Starts at 1 × 1; the first frame gives it its real size and place.
        touchLayout = overlay(1, 1, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        windows.addView(touch, touchLayout)
        // The callback is posted to the main thread because refresh changes the engine, which only
        // the main-thread frame loop reads.
        mesh.onBuddyStyleChanged = { main.post { refresh() } }
        // The frame loop starts only after the engine and touch window exist, since run() uses
        // both.
        main.post(frame)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent (a sticky restart) or an unknown action matches no branch, so a plain
        // start only ensures the service is running.
        when (intent?.action) {
            ACTION_TOGGLE_PANEL -> togglePanel()
            ACTION_SHOW_RADIAL -> showRadial()
            ACTION_REFRESH -> refresh()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        approvals.removeListener(approvalListener)
        approvals.detachUi()
        // Each dismiss is wrapped so one failing dialog doesn't stop the rest from closing.
        dialogs.values.forEach { runCatching { it.dismiss() } }
        dialogs.clear()
        main.removeCallbacks(frame)
        mesh.onBuddyStyleChanged = null
        // Saved before the windows are removed, while the engine still holds the last stepped
        // position.
        mesh.prefs.buddyFractionX = engine.positionFractionX()
        mesh.prefs.buddyFractionY = engine.positionFractionY()
        // Each removal is wrapped so one failure doesn't leave the other windows attached.
        listOfNotNull(glView, touch, panel, radial).forEach { runCatching { windows.removeView(it) } }
        scope.cancel()
        tts?.shutdown()
        running = false
        super.onDestroy()
    }

    /** Opens the chat panel (the stored conversation, a message field and Send), or closes it. */
    private fun togglePanel() {
        // Closing also clears transcript, so later say calls append nowhere.
        panel?.let { windows.removeView(it); panel = null; transcript = null; return }
        // Only the last 12 stored messages are shown.
        val text = Ui.label(ui, mesh.conversation.load().takeLast(12).joinToString("\n") { line(it.role, it.text) }, 14f, TEXT)
        val input = EditText(ui).apply { hint = "Message Buddy"; setTextColor(TEXT) }
        val box = LinearLayout(ui).apply {
            orientation = LinearLayout.VERTICAL
            background = Ui.rounded(getColor(R.color.omni_surface), Ui.dp(ui, 18))
            setPadding(Ui.dp(ui, 14), Ui.dp(ui, 12), Ui.dp(ui, 14), Ui.dp(ui, 8))
            addView(Ui.label(ui, "Buddy", 18f, TEXT, bold = true))
            // Height 0 with weight 1 gives the transcript whatever height of the 420 dp panel the
            // title, field and buttons leave.
            addView(ScrollView(ui).apply { addView(text) }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            addView(input)
            addView(LinearLayout(ui).apply {
                // The field is cleared at once; the reply arrives later through send's coroutine.
                addView(Button(ui).apply { this.text = "Send"; setOnClickListener { send(input.text.toString()); input.setText("") } })
                addView(Button(ui).apply { this.text = "Close"; setOnClickListener { togglePanel() } })
            })
        }
        transcript = text
        panel = box
        // Focusable, so the keyboard can type into it; touches outside still reach the apps below.
        windows.addView(box, overlay(MATCH_PARENT, Ui.dp(ui, 420), WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL).apply { gravity = Gravity.BOTTOM })
    }

    /** Sends [text] to the brain; the conversation is stored by the brain, the reply shown and maybe spoken. */
    private fun send(text: String) {
        // Blank input, including text of only spaces, is dropped before anything is shown or sent.
        if (text.isBlank()) return
        say(line("user", text))
        scope.launch {
            // A null reply shows nothing more; errors reach the transcript only through
            // chatListener.onError.
            val reply = mesh.brain.send(text, chatListener) ?: return@launch
            say(line("assistant", reply))
            // The speak setting is read fresh from prefs, not from the engine's copy.
            if (mesh.prefs.customization.speakReplies) speak(reply)
        }
    }

    private fun say(text: String) {
        main.post {
            // A newline goes only between entries; with the panel closed transcript is null and
            // nothing is added.
            transcript?.append(if (transcript?.text.isNullOrEmpty()) text else "\n$text")
            (transcript?.parent as? ScrollView)?.let { it.post { it.fullScroll(View.FOCUS_DOWN) } }
        }
    }

    /**
     * Any role other than "user" is labelled as Buddy.
     */
    private fun line(role: String, text: String) = (if (role == "user") "You: " else "Buddy: ") + text

    private fun speak(text: String) {
        // The first call creates the engine and speaks from its init callback once it reports
        // SUCCESS; later calls speak directly, and QUEUE_FLUSH cuts off any reply still being
        // spoken.
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "buddy")
            ?: run { tts = TextToSpeech(this) { if (it == TextToSpeech.SUCCESS) tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "buddy") } }
    }

    /** Long-press: one spoken message, sent through the chat panel. */
    private fun listen() {
        // Both the microphone permission and an installed recognizer are needed; otherwise only a
        // toast shows.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED || !SpeechRecognizer.isRecognitionAvailable(this)) {
            Toast.makeText(this, "Allow the microphone in Setup to talk to Buddy.", Toast.LENGTH_SHORT).show()
            return
        }
        engine.react()
        val recognizer = SpeechRecognizer.createSpeechRecognizer(this)
        recognizer.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle?) {
                // Each recognizer serves one utterance and is destroyed on its result or error, so
                // every long-press builds a fresh one.
                recognizer.destroy()
                // The top result is sent; the panel opens first if closed, so the message and
                // reply have a transcript to show in.
                results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.let { if (panel == null) togglePanel(); send(it) }
            }
            override fun onError(error: Int) = recognizer.destroy()
            override fun onReadyForSpeech(params: Bundle?) = Unit
            override fun onBeginningOfSpeech() = Unit
            override fun onRmsChanged(rmsdB: Float) = Unit
            override fun onBufferReceived(buffer: ByteArray?) = Unit
            override fun onEndOfSpeech() = Unit
            override fun onPartialResults(partialResults: Bundle?) = Unit
            override fun onEvent(eventType: Int, params: Bundle?) = Unit
        })
        recognizer.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM))
    }

    /** The radial menu around the buddy, or closes it when it is open. */
    private fun showRadial() {
        // A second call closes the open menu instead of stacking another.
        radial?.let { windows.removeView(it); radial = null; return }
        val entries = listOf<Pair<String, () -> Unit>>(
            "Chat" to ::togglePanel,
            "Talk" to ::listen,
            "Tasks" to { startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) },
            "Hide" to { stop(this) },
        )
        val size = Ui.dp(ui, 280)
        val ring = FrameLayout(ui)
        (entries + ("✕" to {})).forEachIndexed { i, (label, action) ->
            val angle = 2 * PI * i / entries.size - PI / 2
            // The four entries sit evenly on a 90 dp circle starting at the top: i = 0 gives (0,
            // −90 dp), i = 1 gives (90 dp, 0), i = 2 the bottom, i = 3 the left; the extra ✕ entry
            // has radius 0 and sits in the centre.
            val radius = if (i < entries.size) Ui.dp(ui, 90) else 0
            ring.addView(Button(ui).apply {
                text = label
                translationX = (cos(angle) * radius).toFloat()
                translationY = (sin(angle) * radius).toFloat()
                // showRadial here closes the menu before the action runs, so ✕ only closes it.
                setOnClickListener { showRadial(); action() }
            }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        }
        radial = ring
        windows.addView(ring, overlay(size, size, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE).apply {
            // The 280 dp menu window is centred on the buddy's position at the moment it opens; it
            // does not follow later moves.
            x = (engine.state.xPx - size / 2).toInt(); y = (engine.state.yPx - size / 2).toInt()
        })
    }

    /** Re-reads the stored customization: size, speed, movement mode, colours, look-at-touches. */
    private fun refresh() = engine.applyCustomization(mesh.prefs.customization)

    /**
     * With gravity TOP | START, x and y are offsets from the screen's top-left, the same pixel
     * space the engine's xPx and yPx use.
     */
    private fun overlay(width: Int, height: Int, flags: Int) = WindowManager.LayoutParams(
        width, height, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        flags or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP or Gravity.START }

    private fun showApproval(request: ApprovalRequest) {
        // A request already shown, as when the broker replays it, gets no second dialog.
        if (request.id in dialogs) return
        val dialog = AlertDialog.Builder(ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog_Alert))
            .setTitle("Approve this action?")
            .setMessage("${request.action.replace('_', ' ')}\n\n${request.detail}\n\n${request.risk}")
            .setPositiveButton("Approve") { _, _ -> approvals.resolve(request.id, true) }
            .setNegativeButton("Deny") { _, _ -> approvals.resolve(request.id, false) }
            .setCancelable(false)
            .create()
        // Set before show, so the dialog can appear from a Service, which has no activity window.
        dialog.window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
        // Closing the dialog by either button drops it from the map.
        dialog.setOnDismissListener { dialogs.remove(request.id) }
        // Without the overlay permission the dialog cannot show; the request then times out.
        if (runCatching { dialog.show() }.isSuccess) dialogs[request.id] = dialog
    }

    private fun notification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // Re-creating a channel that already exists with this id does not add a second one.
        manager?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.buddy_channel_name), NotificationManager.IMPORTANCE_LOW)
                .apply { description = getString(R.string.buddy_channel_description) },
        )
        // FLAG_IMMUTABLE: the notification's tap only opens MainActivity and passes nothing back.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_buddy_notification)
            .setContentTitle(getString(R.string.buddy_notification_title))
            .setContentText(getString(R.string.buddy_notification_text))
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    companion object {
        const val CHANNEL_ID = "buddy_overlay"
        const val ACTION_TOGGLE_PANEL = "com.evsatra.buddy.action.TOGGLE_PANEL"
        const val ACTION_SHOW_RADIAL = "com.evsatra.buddy.action.SHOW_RADIAL"
        const val ACTION_REFRESH = "com.evsatra.buddy.action.REFRESH"
        private const val NOTIFICATION_ID = 4101
        /**
         * 16 ms between frames, about 62 frames a second.
         */
        private const val FRAME_MS = 16L
        private const val TEXT = 0xFFE8F4FA.toInt()

        /**
         * Volatile, since isRunning may be read from other threads than the one that sets it.
         */
        @Volatile private var running = false

        fun isRunning(): Boolean = running

        fun start(context: Context) {
            // Pairs with the startForeground call in onCreate.
            context.startForegroundService(Intent(context, BuddyOverlayService::class.java))
        }

        fun stop(context: Context) {
            // The service is destroyed after this returns; callers refresh their UI right away.
            running = false
            context.stopService(Intent(context, BuddyOverlayService::class.java))
        }

        fun togglePanel(context: Context) {
            // If the service is not running, this intent creates it, so onCreate runs before the
            // panel toggles open.
            context.startService(Intent(context, BuddyOverlayService::class.java).setAction(ACTION_TOGGLE_PANEL))
        }
    }
}
