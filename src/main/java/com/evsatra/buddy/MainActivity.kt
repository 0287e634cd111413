/*
 * Hosts the app's main screen state: service handles, many view references, a few flags and a
 * palette of ARGB colors, with a coroutine scope on the main thread for UI work. Two callback
 * objects connect outside events to the screen. Task changes from the mesh bus re-render the task
 * and capability views. Approval requests from the broker open a blocking Approve/Deny dialog
 * whose answer goes back through `mesh.security.approvals`. Both callbacks hop to the UI thread
 * and do nothing once the activity is finishing or destroyed, and both read lateinit fields that
 * must be assigned before any event arrives.
 */
package com.evsatra.buddy

import android.app.Activity
import android.app.AlertDialog
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.evsatra.buddy.bridge.AppLauncher
import com.evsatra.buddy.core.BuddyPrefs
import com.evsatra.buddy.core.ConversationStore
import com.evsatra.buddy.core.NotesStore
import com.evsatra.buddy.core.SkillStore
import com.evsatra.buddy.mesh.ApprovalRequest
import com.evsatra.buddy.mesh.BuddyMesh
import com.evsatra.buddy.mesh.MeshBus
import com.evsatra.buddy.mesh.TaskRecord
import com.evsatra.buddy.overlay.BuddyOverlayService
import com.evsatra.buddy.security.ApprovalBroker
import com.evsatra.buddy.util.RefreshGate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class MainActivity : Activity() {

    /**
     * A `SupervisorJob` keeps one failed child coroutine from cancelling its siblings or the
     * scope. `Dispatchers.Main.immediate` runs a launch at once when it is already on the main
     * thread, rather than posting it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private lateinit var prefs: BuddyPrefs
    /**
     * The approval dialog's buttons use `mesh` directly. Reading it before it is assigned throws
     * `UninitializedPropertyAccessException`, so the approval listener must not be able to fire
     * before then.
     */
    internal lateinit var mesh: BuddyMesh
    private lateinit var notesStore: NotesStore
    private lateinit var appLauncher: AppLauncher
    private lateinit var conversation: ConversationStore
    private lateinit var skillStore: SkillStore

    private lateinit var startButton: TextView

    private lateinit var accessContainer: LinearLayout
    private lateinit var acquisitionIdField: EditText
    private lateinit var acquisitionPromptField: EditText
    private lateinit var acquisitionStatus: TextView
    private lateinit var aiNetworkContainer: LinearLayout
    private lateinit var aiNetworkStatus: TextView
    private lateinit var aiStatus: TextView
    private lateinit var apiKeyField: EditText
    /**
     * Null means no signature has been recorded yet.
     */
    private var assemblySignature: String? = null
    /**
     * Starts false on every new activity instance, so the flag covers one instance's lifetime
     * only.
     */
    private var autoStartTried: Boolean = false
    private lateinit var autopilotContainer: LinearLayout
    private lateinit var baseUrlField: EditText
    private lateinit var capabilitiesText: TextView
    private lateinit var engineApprove: CheckBox
    private lateinit var engineDirField: EditText
    private lateinit var enginePortField: EditText
    private lateinit var engineStatus: TextView
    private lateinit var engineStrategyButton: TextView
    private lateinit var engineTaskField: EditText
    private lateinit var galaxyBridgeField: EditText
    private lateinit var galaxyBridgeUrlField: EditText
    private lateinit var galaxyStatus: TextView
    private lateinit var goalsContainer: LinearLayout
    private lateinit var goalsStatus: TextView
    private lateinit var memoryContainer: LinearLayout
    private lateinit var memoryStatus: TextView
    private lateinit var modelField: EditText
    private lateinit var omniAppField: EditText
    private lateinit var omniAssemblyContainer: LinearLayout
    private lateinit var omniAssemblyStatus: TextView
    private lateinit var omniAutostartButton: TextView
    private lateinit var omniPortField: EditText
    private lateinit var omniPromptField: EditText
    private lateinit var omniStatus: TextView
    private lateinit var omniTokenField: EditText
    private lateinit var omniToolField: EditText
    private lateinit var omniToolsStatus: TextView
    private lateinit var omniWorkAutoButton: TextView
    private lateinit var omniWorkField: EditText
    private lateinit var omniWorkStatus: TextView
    private lateinit var providersContainer: LinearLayout
    private var refreshQueued: Boolean = false
    private lateinit var routingContainer: LinearLayout
    private lateinit var runtimeStatus: TextView
    private lateinit var runtimeTokenField: EditText
    private lateinit var runtimeUrlField: EditText
    private lateinit var skillsContainer: LinearLayout
    private lateinit var studioBuildField: EditText
    private lateinit var studioLevelsContainer: LinearLayout
    private lateinit var studioPathField: EditText
    private lateinit var studioRequestField: EditText
    private lateinit var studioStatus: TextView
    private lateinit var universalContainer: LinearLayout
    private lateinit var universalStatus: TextView
    private lateinit var userModelContainer: LinearLayout
    private lateinit var userModelStatus: TextView
    private lateinit var workspaceContainer: LinearLayout
    private lateinit var workspaceStatus: TextView

    // Security controls
    private lateinit var securityContainer: LinearLayout
    // Tasks
    private lateinit var tasksContainer: LinearLayout

    private val refreshGate = RefreshGate()
    /**
     * The hex literals are larger than `Int.MAX_VALUE`, so Kotlin types them as `Long`; `toInt()`
     * keeps the low 32 bits as the packed ARGB int that Android color setters take. The leading
     * `FF` byte makes each color fully opaque.
     */
    private val accent = 0xFF2BD4F0.toInt()
    internal val textPrimary = 0xFFE8F4FA.toInt()
    private val textDim = 0xFF8FA6B4.toInt()
    private val surface = 0xFF111C25.toInt()
    internal val surfaceAlt = 0xFF172530.toInt()
    private val danger = 0xFFFF6B6B.toInt()

    /**
     * The bus may call this off the UI thread, so the view refresh is posted with `runOnUiThread`
     * before any views are touched.
     */
    private val meshListener = object : MeshBus.Listener {
        override fun onTaskChanged(task: TaskRecord, message: String) {
            runOnUiThread {
                // A callback that lands after `finish()` or destruction would update views that
                // are being torn down, so it returns early.
                if (isFinishing || isDestroyed) return@runOnUiThread
                refreshTasks()
                refreshCapabilities()
            }
        }
    }

    /**
     * Each request gets exactly one resolve call, made by whichever button the user presses.
     */
    private val approvalListener = object : ApprovalBroker.Listener {
        override fun onApprovalRequested(request: ApprovalRequest) {
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // No dialog here while the overlay service is running.
                if (BuddyOverlayService.isRunning()) return@runOnUiThread
                // The message shows the action with underscores turned into spaces, then the
                // detail and the risk, separated by blank lines; for example `open_app` reads as
                // "open app". `setCancelable(false)` blocks back-press and outside taps, so the
                // dialog can only close through Approve or Deny, and the request always ends up
                // resolved.
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Approve this action?")
                    .setMessage("${request.action.replace('_', ' ')}\n\n${request.detail}\n\n${request.risk}")
                    .setPositiveButton("Approve") { _, _ -> mesh.security.approvals.resolve(request.id, true) }
                    .setNegativeButton("Deny") { _, _ -> mesh.security.approvals.resolve(request.id, false) }
                    .setCancelable(false)
                    .show()
            }
        }

        // Resolution needs no work here because the dialog has already handled its own request.
        override fun onApprovalResolved(id: String, approved: Boolean) = Unit
    }

    companion object {
        /**
         * Each request code is distinct, so permission and activity results can be told apart by
         * code when they come back.
         */
        private const val REQUEST_MIC = 21
        private const val REQUEST_NOTIFICATIONS = 22
        private const val REQ_WORKSPACE_TREE = 4401
    }
}
