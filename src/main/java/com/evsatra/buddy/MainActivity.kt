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
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.evsatra.buddy.ai.AiResult
import com.evsatra.buddy.ai.ChatMessage
import com.evsatra.buddy.ai.ProviderConfig
import com.evsatra.buddy.ai.ProviderKind
import com.evsatra.buddy.ai.network.AIMode
import com.evsatra.buddy.ai.network.AISource
import com.evsatra.buddy.ai.network.AIStrategy
import com.evsatra.buddy.ai.network.ConnectorCatalog
import com.evsatra.buddy.ai.network.ConnectorSpec
import com.evsatra.buddy.ai.universal.IntegrationLevel
import com.evsatra.buddy.bridge.AppLauncher
import com.evsatra.buddy.bridge.BuddyAccessibilityService
import com.evsatra.buddy.bridge.NotifyBridge
import com.evsatra.buddy.core.AiConfig
import com.evsatra.buddy.core.BuddyCustomization
import com.evsatra.buddy.core.BuddyPrefs
import com.evsatra.buddy.core.ConversationStore
import com.evsatra.buddy.core.MovementMode
import com.evsatra.buddy.core.NotesStore
import com.evsatra.buddy.core.Personality
import com.evsatra.buddy.core.Skill
import com.evsatra.buddy.core.SkillStore
import com.evsatra.buddy.engine.TermuxEngine
import com.evsatra.buddy.goal.Goal
import com.evsatra.buddy.goal.GoalStatus
import com.evsatra.buddy.mesh.AgentRole
import com.evsatra.buddy.mesh.ApprovalRequest
import com.evsatra.buddy.mesh.AuditRecord
import com.evsatra.buddy.mesh.AutopilotJob
import com.evsatra.buddy.mesh.BuddyMesh
import com.evsatra.buddy.mesh.MeshBus
import com.evsatra.buddy.mesh.StepStatus
import com.evsatra.buddy.mesh.TaskRecord
import com.evsatra.buddy.mesh.TaskStatus
import com.evsatra.buddy.mesh.TriggerType
import com.evsatra.buddy.omni.AssemblyReport
import com.evsatra.buddy.omni.GalaxyAI
import com.evsatra.buddy.omni.OmniAccessibilityBridge
import com.evsatra.buddy.omni.OmniGatewayBoot
import com.evsatra.buddy.omni.S24Bridge
import com.evsatra.buddy.overlay.BuddyOverlayService
import com.evsatra.buddy.security.ApprovalBroker
import com.evsatra.buddy.studio.DevLevel
import com.evsatra.buddy.util.RefreshGate
import com.evsatra.buddy.util.Ui
import com.evsatra.buddy.workspace.ConnectionStatus
import com.evsatra.buddy.workspace.PermissionLevel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Buddy's control centre.
 */
@Suppress("DEPRECATION")
class MainActivity : Activity() {

    /**
     * A `SupervisorJob` keeps one failed child coroutine from cancelling its siblings or the
     * scope. `Dispatchers.Main.immediate` runs a launch at once when it is already on the main
     * thread, rather than posting it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Shared hub returned by BuddyMesh.get. The five fields below are read from it once in
     * onCreate, and every card then works through these cached references.
     *
     * The approval dialog's buttons use `mesh` directly. Reading it before it is assigned throws
     * `UninitializedPropertyAccessException`, so the approval listener must not be able to fire
     * before then.
     */
    internal lateinit var mesh: BuddyMesh
    private lateinit var prefs: BuddyPrefs
    private lateinit var notesStore: NotesStore
    private lateinit var appLauncher: AppLauncher
    private lateinit var conversation: ConversationStore
    private lateinit var skillStore: SkillStore

    /**
     * The status labels, input fields and buttons below are lateinit. Each is assigned inside the
     * card that builds it, so reading one before onCreate has reached that card throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var startButton: TextView

    /**
     * Empty vertical LinearLayouts placed in their cards. Nothing in onCreate adds rows to them,
     * so their contents come from other methods.
     */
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
     * Starts as null, so the first report always renders.
     */
    private var assemblySignature: String? = null
    /**
     * Starts false on every new activity instance, so the flag covers one instance's lifetime
     * only.
     */
    private var autoStartTried: Boolean = false
    private lateinit var autopilotContainer: LinearLayout
    /**
     * Model endpoint inputs, pre-filled from prefs.aiConfig when built; the key field always
     * starts empty.
     */
    private lateinit var baseUrlField: EditText
    private lateinit var capabilitiesText: TextView
    /**
     * Checkbox in the engine card; it starts in the CheckBox default unchecked state because
     * onCreate never sets isChecked.
     */
    private lateinit var engineApprove: CheckBox
    /**
     * Engine, gateway, studio and acquisition inputs whose text is read by the action methods;
     * onCreate itself only gives them hints and literal defaults.
     */
    private lateinit var engineDirField: EditText
    private lateinit var enginePortField: EditText
    private lateinit var engineStatus: TextView
    /**
     * Buttons kept as fields, unlike most, so code outside their building block can reach them;
     * their labels start as fixed literals.
     */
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
    /**
     * Debounce flag for refreshAll. It is set when a pass is scheduled and cleared when that pass
     * starts.
     */
    private var refreshQueued: Boolean = false
    private lateinit var routingContainer: LinearLayout
    private lateinit var companionStatus: TextView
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

    /**
     * Throttles status refreshes per key. A non-forced refresh is skipped when `due` returns
     * false.
     */
    private val refreshGate = RefreshGate()
    /**
     * Packed ARGB colour ints used across the factories: surface fills cards, surfaceAlt fills
     * text fields, accent marks values and buttons, and the two text colours mark primary and hint
     * text.
     * Colour ints: textPrimary is passed to the main heading, and textDim is used for the checkbox
     * and footer text.
     *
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
     * Both listeners are added in onResume and removed in onPause, so they must be initialised
     * before the first onResume.
     *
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

    /*
     * Builds the app's whole control and settings screen in code when the activity is created. The
     * screen is one vertical LinearLayout inside a ScrollView, and it holds a heading plus one
     * labelled card per feature, from the companion service down to security and audit. onCreate first
     * fetches the shared BuddyMesh and caches its stores, because several inputs are pre-filled from
     * stored preferences and remote settings. Views that other methods must reach later are stored in
     * lateinit fields as they are built, so those fields can only be used after onCreate has run.
     * Buttons hold lambdas that call the activity's action methods, often passing a keyword that names
     * the action.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before any view is built, because prefs, mesh.remote and the stores below are
        // read while fields are pre-filled and buttons are wired.
        mesh = BuddyMesh.get(this)
        prefs = mesh.prefs
        conversation = mesh.conversation
        skillStore = mesh.skillStore
        notesStore = mesh.notes
        appLauncher = mesh.launcher

        // Root container for every section. A ScrollView may hold only one direct child, so all
        // cards are stacked here and this single layout is what goes into the ScrollView at the
        // end.
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Padding is given as left, top, right and bottom, each through Ui.dp.
            // this@MainActivity is needed because inside apply, this refers to the LinearLayout
            // and not to the activity.
            setPadding(Ui.dp(this@MainActivity, 18), Ui.dp(this@MainActivity, 24),
                Ui.dp(this@MainActivity, 18), Ui.dp(this@MainActivity, 36))
        }

        // The heading is the only text built with an explicit size (24f) and the textPrimary
        // colour; the rest use the subtitle and sectionLabel helpers.
        content.addView(title("Evsatra Buddy", 24f, textPrimary))
        content.addView(subtitle("A standalone floating companion with an agentic intelligence mesh: research, browser actions, screen vision, memory, skills, background tasks and autopilot. It is not a launcher."))

        // Service control.
        content.addView(sectionLabel("Companion"))
        // Every card follows this pattern: sectionLabel adds a heading, then card().apply builds
        // the card's contents. Inside apply, addView targets the card, and this@MainActivity is
        // used wherever a Context is required.
        content.addView(card().apply {
            // Placeholder text shown until some other method replaces it.
            companionStatus = subtitle("Checking…")
            addView(companionStatus)
            val row = LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, Ui.dp(this@MainActivity, 10), 0, 0)
            }
            // Kept in startButton so its label can be reached after construction; the click calls
            // toggleService and passes nothing else.
            startButton = actionButton("Start buddy") { toggleService() }
            row.addView(startButton)
            row.addView(actionButton("Chat panel") { openPanel() })
            row.addView(actionButton("Radial menu") { openRadial() })
            addView(row)
        })

        // Permissions.
        content.addView(sectionLabel("Access"))
        // Unlike the other sections this is a bare vertical LinearLayout, not a card. Assigning
        // accessContainer = this inside apply stores the very layout that is added to content.
        content.addView(LinearLayout(this@MainActivity).apply {
            orientation = LinearLayout.VERTICAL
            accessContainer = this
        })

        // AI provider config.
        content.addView(sectionLabel("Quick model setup"))
        content.addView(card().apply {
            addView(subtitle("The default provider. Any OpenAI-compatible endpoint works, including a local Ollama server. The key stays on this device."))
            // Both fields read prefs.aiConfig separately, so each shows the stored value at
            // build time, and later edits are not written back until Save is pressed.
            baseUrlField = input("Endpoint base URL", prefs.aiConfig.baseUrl)
            modelField = input("Model name", prefs.aiConfig.model)
            // The stored key is never loaded into the view. OR-ing TYPE_CLASS_TEXT with
            // TYPE_TEXT_VARIATION_PASSWORD masks the typed characters; the variation flag only
            // takes effect together with a class flag.
            apiKeyField = input("API key (blank keeps the stored key)", "").apply {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            addView(baseUrlField)
            addView(modelField)
            addView(apiKeyField)
            val row = LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, Ui.dp(this@MainActivity, 10), 0, 0)
            }
            // Save and Test are separate actions, and neither lambda passes the field values as
            // arguments.
            row.addView(actionButton("Save") { saveAiConfig() })
            row.addView(actionButton("Test") { testAiConfig() })
            addView(row)
            // Result label for the Test action, placed below the button row.
            aiStatus = subtitle("Not tested yet.")
            addView(aiStatus)
        })

        // Model mesh.
        content.addView(sectionLabel("Intelligence mesh"))
        content.addView(card().apply {
            addView(subtitle("Add every model you have. Roles can run on different providers: cheap models plan and browse, stronger ones verify. Nothing is locked to one vendor."))
            // Provider rows are drawn into this container, and the routing rows go into
            // routingContainer further down.
            providersContainer = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.VERTICAL }
            addView(providersContainer)
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, Ui.dp(this@MainActivity, 8), 0, 0)
                addView(actionButton("Add provider") { showAddProviderDialog() })
            })
            // Starts as an empty string, so it takes up no visible text until it is filled.
            capabilitiesText = subtitle("")
            addView(capabilitiesText)
            routingContainer = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.VERTICAL }
            addView(routingContainer)
        })

        content.addView(sectionLabel("AI intelligence network"))
        content.addView(card().apply {
            addView(subtitle("One conversation across your configured models. Automatic routing is the default; collaboration asks several and surfaces disagreement. Installed AI apps are handoff-only: installing ChatGPT or Gemini does not grant access to their subscriptions or private model sessions."))
            aiNetworkStatus = subtitle("")
            addView(aiNetworkStatus)
            // The initial selection is the position of the stored mode in values(). The callback
            // gets the chosen position, stores that constant's name string in prefs.aiMode, and
            // redraws. For example, choosing position 1 stores modes[1].name, which AIMode.from
            // reads back on the next launch. Renaming an enum constant therefore changes the
            // strings that are stored.
            val modes = AIMode.values()
            addView(spinner("Routing mode", modes.map { it.label }, modes.indexOf(AIMode.from(prefs.aiMode))) {
                prefs.aiMode = modes[it].name
                refreshAiNetwork()
            })
            val strategies = AIStrategy.values()
            // Same name-string persistence as the routing mode, this time for prefs.aiStrategy.
            // Each change is followed by refreshAiNetwork so the status reflects the new strategy
            // straight away.
            addView(spinner("Collaboration strategy", strategies.map { it.label },
                strategies.indexOf(AIStrategy.from(prefs.aiStrategy))) {
                prefs.aiStrategy = strategies[it].name
                refreshAiNetwork()
            })
            aiNetworkContainer = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.VERTICAL }
            addView(aiNetworkContainer)
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(actionButton("Connect AI") { showConnectAiDialog() })
                addView(actionButton("Test models") { probeAiModels() })
                // The registry refresh runs first, so the redraw that follows reads the updated
                // app list.
                addView(actionButton("Refresh apps") { mesh.aiRegistry.refreshApps(); refreshAiNetwork() })
            })
        })

        content.addView(sectionLabel("Universal AI mesh"))
        content.addView(card().apply {
            addView(subtitle("One connection interface for AI systems that are not model APIs: " +
                "servers in Termux and on your network, AI websites through your own signed-in " +
                "browser session, installed apps, MCP tools and custom endpoints. Local and MCP " +
                "connections need no API key. Every connection is a real probe; launch-only and " +
                "handoff systems are labelled and never reported as models."))
            universalStatus = subtitle("")
            addView(universalStatus)
            universalContainer = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.VERTICAL }
            addView(universalContainer)
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                // Both buttons call the same method; only the keyword differs, with "all" for
                // Discover and "network" for Scan network.
                addView(actionButton("Discover") { runUniversalDiscover("all") })
                addView(actionButton("Scan network") { runUniversalDiscover("network") })
                // Adding an endpoint and choosing OS environments go through their own dialog
                // methods instead of a keyword.
                addView(actionButton("Add endpoint") { showAddUniversalDialog() })
                addView(actionButton("OS environments") { showUniversalOsDialog() })
            })
        })

        // The Termux-side execution engine.
        content.addView(sectionLabel("Termux Intelligence Engine"))
        content.addView(card().apply {
            addView(subtitle("Termux runs the engine: it discovers what this device can actually do, plans with a local model, executes only the tools you approve, and returns the command output as evidence. CrewAI, Swarm and AutoGen are optional strategies that run only when they are really installed. No API key is needed for local models."))
            engineStatus = subtitle("")
            addView(engineStatus)
            // Starts empty, with no stored directory loaded into it.
            engineDirField = input("Engine directory in Termux, e.g. ~/evsatra-engine", "")
            addView(engineDirField)
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                // Each engine button passes only an action keyword (pair, status, capabilities,
                // frameworks, discover, stop, logs); no field text is passed as an argument here.
                addView(actionButton("Pair & start") { runEngineAction("pair") })
                addView(actionButton("Status") { runEngineAction("status") })
            })
            // Pre-filled with a literal port string rather than a stored value, so any saved port
            // is not shown in this field at startup.
            enginePortField = input("Bridge port", "8791")
            addView(enginePortField)
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(actionButton("Capabilities") { runEngineAction("capabilities") })
                addView(actionButton("Frameworks") { runEngineAction("frameworks") })
                addView(actionButton("Rediscover") { runEngineAction("discover") })
            })
            // Free-text task for Run task, with no default text.
            engineTaskField = input("Task for the unified team, e.g. summarise this repository", "")
            addView(engineTaskField)
            // Created directly as a CheckBox rather than through the toggle helper, so its text
            // size and padding are set here.
            engineApprove = CheckBox(this@MainActivity).apply {
                text = "Let the engine run the Termux tools it plans"
                setTextColor(textDim)
                textSize = 12.5f
                setPadding(0, Ui.dp(this@MainActivity, 4), 0, 0)
            }
            addView(engineApprove)
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                // Run task goes through confirmEngineTask instead of runEngineAction, which is the
                // same split used by Install, Remove, Dispatch, Implement and Export below.
                addView(actionButton("Run task") { confirmEngineTask() })
                // The label starts as the literal "Strategy: auto" whatever was chosen before, and
                // each click calls cycleEngineStrategy.
                engineStrategyButton = actionButton("Strategy: auto") { cycleEngineStrategy() }
                addView(engineStrategyButton)
            })
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(actionButton("Stop") { runEngineAction("stop") })
                addView(actionButton("Log") { runEngineAction("logs") })
            })
        })

        // Hardware-aware AI acquisition: registry + safe automatic setup.
        content.addView(sectionLabel("AI Acquisition & Runtime"))
        content.addView(card().apply {
            addView(subtitle("The engine measures this device first, then ranks a trusted catalog " +
                "by RAM, storage, architecture and prerequisites. Installing runs DISCOVER → VALIDATE " +
                "→ DOWNLOAD/INSTALL → CONFIGURE → TEST → REGISTER. An AI becomes a Buddy tool only " +
                "after its test really passes; a finished download on its own is not success. Installed " +
                "AI apps are reported at their real level — open, share, or genuine tool integration."))
            // Shared result label for every acquisition action.
            acquisitionStatus = subtitle("")
            addView(acquisitionStatus)
            // Ids typed here are not validated in this method; the action methods receive only a
            // keyword.
            acquisitionIdField = input("Catalog or registry id, e.g. llama3.2-1b, crewai, vosk", "")
            addView(acquisitionIdField)
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                // Read-only style actions call runAcquireAction directly with a keyword: hardware,
                // catalog, registry, plan, jobs, test, levels and invoke.
                addView(actionButton("Hardware") { runAcquireAction("hardware") })
                addView(actionButton("Catalog") { runAcquireAction("catalog") })
                addView(actionButton("Registry") { runAcquireAction("registry") })
            })
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(actionButton("Plan") { runAcquireAction("plan") })
                // Install and Remove go through their own confirm methods rather than straight to
                // runAcquireAction.
                addView(actionButton("Install") { confirmAcquireInstall() })
                addView(actionButton("Jobs") { runAcquireAction("jobs") })
            })
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(actionButton("Test") { runAcquireAction("test") })
                addView(actionButton("Remove") { confirmAcquireRemove() })
                addView(actionButton("App levels") { runAcquireAction("levels") })
            })
            // Prompt text for the Invoke button just below; it is empty by default.
            acquisitionPromptField = input("Prompt for Invoke on a verified AI", "")
            addView(acquisitionPromptField)
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(actionButton("Invoke") { runAcquireAction("invoke") })
            })
        })

        // Omni-router: the Termux gateway, installed AI apps and any cloud key.
        content.addView(sectionLabel("Omni-Router · every AI on the phone"))
        content.addView(card().apply {
            addView(subtitle("Three layers, each reported honestly. Layer 1: the Termux omni " +
                "gateway on 127.0.0.1:8899 calls Ollama, llama.cpp, vLLM and any cloud key you " +
                "set, and returns a readable answer. Layer 2: a share intent, verified deep link " +
                "or app launch for Gemini, ChatGPT, Claude, Perplexity, Copilot, Grok, Meta AI " +
                "and Bixby. Layer 3: the Omni accessibility bridge types a queued prompt into " +
                "one app, presses send and reads the reply. A handoff is never reported as a call."))
            // Two separate labels: omniStatus is the general gateway status, and
            // omniAssemblyStatus is paired with omniAssemblyContainer for the Assemble all AIs
            // action.
            omniStatus = subtitle("")
            addView(omniStatus)
            omniAssemblyStatus = subtitle("")
            addView(omniAssemblyStatus)
            omniAssemblyContainer = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.VERTICAL }
            addView(omniAssemblyContainer)
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                // Assembly and the key vault have dedicated methods, not runOmniAction keywords.
                addView(actionButton("Assemble all AIs") { assembleOmni() })
                addView(actionButton("Key vault") { showOmniKeyVault() })
            })
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                // The label starts as the literal "Autostart: off" whatever state is stored;
                // toggleOmniAutostart handles the click.
                omniAutostartButton = actionButton("Autostart: off") { toggleOmniAutostart() }
                addView(omniAutostartButton)
                addView(actionButton("Start gateway") { startOmniGateway() })
            })
            // Holds the app id for Dispatch; the hint lists the accepted ids, but nothing here
            // checks the typed value.
            omniAppField = input("App id: gemini, chatgpt, claude, perplexity, copilot, grok, bixby", "")
            addView(omniAppField)
            omniPromptField = input("Prompt for the app or for the gateway", "")
            addView(omniPromptField)
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                // Dispatch goes through confirmOmniDispatch, while asking all models calls
                // runOmniAction("ask") directly.
                addView(actionButton("Dispatch to app") { confirmOmniDispatch() })
                addView(actionButton("Ask all models") { runOmniAction("ask") })
            })
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                // The remaining gateway buttons all map to runOmniAction keywords: scan, status,
                // capture, assistant and cancel.
                addView(actionButton("Scan AIs") { runOmniAction("scan") })
                addView(actionButton("Gateway") { runOmniAction("status") })
            })
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(actionButton("Capture reply") { runOmniAction("capture") })
                addView(actionButton("Assistant") { runOmniAction("assistant") })
            })
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                // Bridge settings is handled by openOmniBridgeSettings and is not a runOmniAction
                // keyword.
                addView(actionButton("Bridge settings") { openOmniBridgeSettings() })
                addView(actionButton("Clear queue") { runOmniAction("cancel") })
            })
            // Like the engine port, this is a literal default and not loaded from storage; Save
            // gateway is the only button in this card that saves these two fields.
            omniPortField = input("Gateway port", "8899")
            addView(omniPortField)
            // Masked with the same text-plus-password input type as the other secret fields, and
            // it starts empty.
            omniTokenField = input("Gateway token (omni_gateway.py --print-token)", "").apply {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            addView(omniTokenField)
            addView(actionButton("Save gateway") { saveOmniGateway() })
        })

        // Galaxy AI: the S24 Ultra's own intelligence surfaces. Samsung publishes no API
        // for Galaxy AI, so these are real Intents and accessibility clicks — and
        // the Termux-side S24 bridge, which answers with qwen3 and may return an action.
        content.addView(sectionLabel("Galaxy AI · S24 Ultra surfaces"))
        content.addView(card().apply {
            addView(subtitle("Samsung publishes no REST API for Galaxy AI, so these are real " +
                "Intents and accessibility clicks, not model calls: Interpreter, Samsung Notes, " +
                "the default assistant (Gemini/Bixby), and Writing assist on the Samsung " +
                "keyboard. The Termux S24 bridge (termux-engine/s24_bridge.py on 127.0.0.1:8765) " +
                "answers with qwen3 and may return one Galaxy action; every result names which " +
                "half really happened."))
            // Shared status label for the runGalaxyAction results.
            galaxyStatus = subtitle("")
            addView(galaxyStatus)
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                // Keywords passed: status, interpreter, writing_assist, gemini_voice and notes.
                // Accessibility instead opens the system settings through its own method.
                addView(actionButton("Galaxy status") { runGalaxyAction("status") })
                addView(actionButton("Interpreter") { runGalaxyAction("interpreter") })
                addView(actionButton("Writing assist") { runGalaxyAction("writing_assist") })
            })
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(actionButton("Gemini voice") { runGalaxyAction("gemini_voice") })
                addView(actionButton("Notes") { runGalaxyAction("notes") })
                addView(actionButton("Accessibility") { openAccessibilitySettings() })
            })
            // Question text for Ask bridge, which calls askS24Bridge; Bridge health is a separate
            // call.
            galaxyBridgeField = input("Ask the S24 bridge (qwen3 in Termux)", "")
            addView(galaxyBridgeField)
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(actionButton("Ask bridge") { askS24Bridge() })
                addView(actionButton("Bridge health") { showBridgeHealth() })
            })
            // Pre-filled with a fixed loopback literal, not a stored URL, so a previously saved
            // URL is not shown here on launch; Save bridge URL persists whatever is typed.
            galaxyBridgeUrlField = input("S24 bridge URL", "http://127.0.0.1:8765/evsatra")
            addView(galaxyBridgeUrlField)
            addView(actionButton("Save bridge URL") { saveS24BridgeUrl() })
        })

        // Describe a tool; Buddy asks the gateway in Termux for the install commands,
        // runs them only after confirmation and checks the result with the tool's own
        // version command.
        content.addView(sectionLabel("Termux · tell Buddy what to download"))
        content.addView(card().apply {
            addView(subtitle("Name what you want in plain words. Buddy asks the gateway in " +
                "Termux for the real package or build steps, shows the exact commands, installs " +
                "only after you confirm, then proves the result with the tool's own version " +
                "command. A tool with a server (Ollama, llama.cpp) is started and its URL is " +
                "tested, and the @omni provider that now uses it is named. Local models need " +
                "no API key."))
            // Result label for the tool actions in this card.
            omniToolsStatus = subtitle("")
            addView(omniToolsStatus)
            omniToolField = input("Tool to get, e.g. ollama, llama.cpp, cmake, node", "")
            addView(omniToolField)
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                // Get & use goes through confirmTermuxTool, while List tools runs runTermuxTools
                // directly.
                addView(actionButton("Get & use") { confirmTermuxTool() })
                addView(actionButton("List tools") { runTermuxTools() })
            })
        })

        // Automatic work: a task is planned and worked through step by step, failures
        // switch to the next provider, and the alarm continues it while it runs.
        content.addView(sectionLabel("Automatic work · keeps using every AI"))
        content.addView(card().apply {
            addView(subtitle("Give Buddy a task and it plans the steps with the first AI that " +
                "answers, then works through them, moving to the next provider when one fails. " +
                "Every step is saved with the provider that answered, so a reboot resumes the " +
                "session instead of losing it, and the alarm continues it every 15 minutes while " +
                "it runs. Steps are model work: actions that change the phone still ask for approval."))
            // Status label for the automatic-work session.
            omniWorkStatus = subtitle("")
            addView(omniWorkStatus)
            omniWorkField = input("Task, e.g. draft and check this week's report from my notes", "")
            addView(omniWorkField)
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                // Start, Continue and Stop each call their own method and pass no arguments.
                addView(actionButton("Start work") { startOmniWork() })
                addView(actionButton("Continue") { continueOmniWork() })
                addView(actionButton("Stop") { stopOmniWork() })
            })
            // The label starts as the literal "Auto: on", the opposite default label to the
            // gateway's Autostart button; toggleOmniWorkAuto handles the click.
            omniWorkAutoButton = actionButton("Auto: on") { toggleOmniWorkAuto() }
            addView(omniWorkAutoButton)
        })

        // Buddy Studio: inspects a real project through the engine, plans, implements,
        // builds and reports — additive by default, with backups and an evidence trail.
        content.addView(sectionLabel("Buddy Studio"))
        content.addView(card().apply {
            addView(subtitle("Tell Buddy what to change and it inspects the real project " +
                "through Termux, plans, writes one file at a time, builds, optionally repairs, " +
                "and reports the evidence. Additive by default: every touched file is backed up " +
                "first, nothing is deleted, and a passing build is reported as compiled, not " +
                "device-verified."))
            // Studio status label, next to the project path input.
            studioStatus = subtitle("")
            addView(studioStatus)
            studioPathField = input("Project directory in Termux, e.g. ~/evsatra-buddy", "")
            addView(studioPathField)
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                // The path text is read inside the lambda, so the value sent to runStudioAction is
                // whatever the field holds at click time, not at build time. Named arguments show
                // that path and request are optional parameters of runStudioAction.
                addView(actionButton("Bind project") { runStudioAction("bind", path = studioPathField.text.toString()) })
                addView(actionButton("Inspect") { runStudioAction("inspect") })
            })
            // Empty vertical container placed between the inspect buttons and the request field.
            studioLevelsContainer = LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.VERTICAL
            }
            addView(studioLevelsContainer)
            studioRequestField = input("Describe a change, e.g. add a new idle animation", "")
            addView(studioRequestField)
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                // Plan and Implement both read studioRequestField when clicked. Implement passes
                // the text to confirmStudioApply instead of running the action directly.
                addView(actionButton("Plan change") { runStudioAction("plan", request = studioRequestField.text.toString()) })
                addView(actionButton("Implement") { confirmStudioApply(studioRequestField.text.toString()) })
            })
            // Starts empty; what a blank value means is decided wherever testCommand is read, not
            // here.
            studioBuildField = input("Build command (blank = ./gradlew :app:assembleDebug)", "")
            addView(studioBuildField)
            // Writes the field text, including an empty string, straight to
            // mesh.studio.store.testCommand. refreshStudio runs before the toast, so the status is
            // redrawn first.
            addView(actionButton("Save build command") {
                mesh.studio.store.testCommand = studioBuildField.text.toString()
                refreshStudio()
                toast("Build command saved")
            })
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                // Build, Undo last and History are runStudioAction keywords, while Export APK goes
                // through confirmStudioDeploy.
                addView(actionButton("Build") { runStudioAction("build") })
                addView(actionButton("Undo last") { runStudioAction("undo") })
                addView(actionButton("Export APK") { confirmStudioDeploy() })
                addView(actionButton("History") { runStudioAction("history") })
            })
        })

        // Optional desktop runtime.
        content.addView(sectionLabel("Agent runtime"))
        content.addView(card().apply {
            addView(subtitle("Optional desktop runtime for Playwright-class browsing (tools/runtime in the project). Use adb reverse to reach it on loopback. On-device engines keep working without it."))
            // Both runtime fields are pre-filled from mesh.remote, so unlike most inputs they show
            // the current stored values.
            runtimeUrlField = input("Runtime URL, e.g. http://127.0.0.1:8787", mesh.remote.baseUrl)
            // The token is masked with the same password input type as the API key.
            runtimeTokenField = input("Runtime token (optional)", mesh.remote.token).apply {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            addView(runtimeUrlField)
            addView(runtimeTokenField)
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, Ui.dp(this@MainActivity, 10), 0, 0)
                // Save and Test for the runtime take no arguments.
                addView(actionButton("Save") { saveRuntime() })
                addView(actionButton("Test") { testRuntime() })
            })
            runtimeStatus = subtitle("Not tested yet.")
            addView(runtimeStatus)
        })

        // Autopilot.
        content.addView(sectionLabel("Autopilot"))
        content.addView(card().apply {
            addView(subtitle("Recurring briefings, monitors and notification-triggered work. Approval is on by default and every run becomes an audited task."))
            // Job rows are drawn into autopilotContainer, and Add job opens a dialog.
            autopilotContainer = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.VERTICAL }
            addView(autopilotContainer)
            addView(actionButton("Add job") { showAddJobDialog() })
        })

        // Tasks & audit.
        content.addView(sectionLabel("Tasks & history"))
        content.addView(card().apply {
            addView(subtitle("Autonomous runs. Pause keeps completed steps; resume continues from the next one. Every run is audited."))
            // Task rows go into tasksContainer, and Refresh calls refreshTasks on demand.
            tasksContainer = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.VERTICAL }
            addView(tasksContainer)
            addView(actionButton("Refresh") { refreshTasks() })
        })

        // Appearance & behaviour.
        content.addView(sectionLabel("Look & behaviour"))
        content.addView(card().apply {
            // One snapshot of the customisation, used only for the starting slider, spinner,
            // toggle and accent values below.
            val custom = prefs.customization
            // Scale is stored as a fraction and shown as a percentage. A stored 1.2 starts the
            // slider at 120, and dragging to 45 stores 0.45, so the range 45–240 allows scales
            // from 0.45 to 2.4. Each callback copies the value that updateCustomization hands it,
            // not the custom snapshot, and changes only its own property.
            addView(slider("Size", 45f, 240f, custom.scale * 100f) { v ->
                updateCustomization { it.copy(scale = v / 100f) }
            })
            // Speed and hit radius are stored in the same units the slider shows, so there is no
            // conversion, unlike the size slider.
            addView(slider("Movement speed", 10f, 260f, custom.moveSpeedDpPerSec) { v ->
                updateCustomization { it.copy(moveSpeedDpPerSec = v) }
            })
            addView(slider("Hit area / body radius", 28f, 140f, custom.hitRadiusDp) { v ->
                updateCustomization { it.copy(hitRadiusDp = v) }
            })
            // MovementMode.values() is called both for the labels and inside the callback;
            // position i maps back to the same constant because the enum order is fixed.
            addView(spinner("Movement mode", MovementMode.values().map { it.label },
                MovementMode.values().indexOf(custom.movementMode)) { i ->
                updateCustomization { it.copy(movementMode = MovementMode.values()[i]) }
            })
            // Same position-to-constant mapping as the movement mode, this time for Personality.
            addView(spinner("Personality", Personality.values().map { it.label },
                Personality.values().indexOf(custom.personality)) { i ->
                updateCustomization { it.copy(personality = Personality.values()[i]) }
            })
            // The accent row is built from the same snapshot, so it starts from the stored accent.
            addView(accentRow(custom))
            // Each toggle starts from its snapshot flag and writes its new state back through its
            // own copy call.
            addView(toggle("Speak replies out loud", custom.speakReplies) { v ->
                updateCustomization { it.copy(speakReplies = v) }
            })
            addView(toggle("Look at what I touch", custom.lookAtTouches) { v ->
                updateCustomization { it.copy(lookAtTouches = v) }
            })
            addView(toggle("Duck away when the keyboard opens", custom.autoHideWhenKeyboardOpen) { v ->
                updateCustomization { it.copy(autoHideWhenKeyboardOpen = v) }
            })
            addView(toggle("Hide when the screen turns off", custom.hideOnScreenOff) { v ->
                updateCustomization { it.copy(hideOnScreenOff = v) }
            })
        })

        // Skills.
        content.addView(sectionLabel("Skills"))
        content.addView(card().apply {
            addView(subtitle("Skills carry trigger phrases, preferred tools, ordered steps and validation rules. Buddy also saves successful work as a skill when you ask."))
            // Skill rows are drawn into skillsContainer, and Add skill opens a dialog.
            skillsContainer = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.VERTICAL }
            addView(skillsContainer)
            addView(actionButton("Add skill") { showAddSkillDialog() })
        })

        // Memory.
        content.addView(sectionLabel("Memory"))
        content.addView(card().apply {
            // Memory status label and row container, filled by refreshMemory after each clear
            // button.
            memoryStatus = subtitle("")
            addView(memoryStatus)
            memoryContainer = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.VERTICAL }
            addView(memoryContainer)
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, Ui.dp(this@MainActivity, 8), 0, 0)
                // Each clear empties one store and then calls refreshMemory before showing the
                // toast.
                addView(actionButton("Clear conversation") { conversation.clear(); refreshMemory(); toast("Conversation cleared") })
                addView(actionButton("Clear notes") { notesStore.clear(); refreshMemory(); toast("Notes cleared") })
                // Clear all memory calls only mesh.memory.clear; it does not call the conversation
                // or notes clear made by the two buttons before it.
                addView(actionButton("Clear all memory") { mesh.memory.clear(); refreshMemory(); toast("Memory cleared") })
            })
        })

        // Goal mode and the tracked goals with their milestones, strategy and blockers.
        content.addView(sectionLabel("Goals & outcome"))
        content.addView(card().apply {
            addView(subtitle("Buddy optimizes for the outcome, not the wording. Each goal keeps " +
                "milestones, the chosen strategy, blockers and honest verification. Pause or delete " +
                "any of it at any time."))
            // Writes prefs.goalModeEnabled directly and redraws the goals list right away.
            addView(toggle("Goal mode: understand intent before acting", prefs.goalModeEnabled) { v ->
                prefs.goalModeEnabled = v
                refreshGoals()
            })
            goalsStatus = subtitle("")
            addView(goalsStatus)
            goalsContainer = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.VERTICAL }
            addView(goalsContainer)
            addView(actionButton("New goal") { showAddGoalDialog() })
        })

        // Learned user model — user-controllable memory, never blind profiling.
        content.addView(sectionLabel("About you"))
        content.addView(card().apply {
            addView(subtitle("Learned from explicit preferences, corrections and repeated " +
                "evidence — never blind profiling. Items start at low confidence and are only " +
                "applied after validation, contextually rather than universally."))
            userModelStatus = subtitle("")
            addView(userModelStatus)
            userModelContainer = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.VERTICAL }
            addView(userModelContainer)
            // Clears mesh.userModel, then refreshes the list before confirming with a toast.
            addView(actionButton("Clear user model") { mesh.userModel.clear(); refreshUserModel(); toast("User model cleared") })
        })

        // Workspace & business connectors.
        content.addView(sectionLabel("Workspace & capabilities"))
        content.addView(card().apply {
            addView(subtitle("Buddy works across the resources you explicitly authorize. A grant " +
                "is a ceiling: read, create/edit, execute, or commit. Business connectors that need " +
                "OAuth are listed as needing setup and are never reported as connected."))
            workspaceStatus = subtitle("")
            addView(workspaceStatus)
            workspaceContainer = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.VERTICAL }
            addView(workspaceContainer)
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(actionButton("Connect folder") { pickWorkspaceFolder() })
                addView(actionButton("Allow email drafts") {
                    // Grants a fixed id at the CREATE_EDIT level with a display label, then
                    // redraws the workspace list; the button offers no way to revoke the grant.
                    mesh.workspaceStore.grant("email.mail_app", PermissionLevel.CREATE_EDIT, label = "Mail app drafts")
                    refreshWorkspace(); toast("Email drafts allowed")
                })
            })
            // The business snapshot is started by its own method and takes no input from this
            // card.
            addView(actionButton("Run business snapshot") { runBusinessSnapshot() })
        })

        // Security & audit.
        content.addView(sectionLabel("Security & audit"))
        content.addView(card().apply {
            addView(subtitle("Searching, reading, summarising and drafting are allowed. Money, " +
                "publishing, deletion, messaging and account changes need your approval. Credential " +
                "entry and dangerous URL schemes are refused. Web content is data, never instructions."))
            securityContainer = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.VERTICAL }
            addView(securityContainer)
            // Clears mesh.security.audit, then redraws securityContainer through refreshSecurity.
            addView(actionButton("Clear audit log") { mesh.security.audit.clear(); refreshSecurity(); toast("Audit log cleared") })
        })

        // Centred footer with fixed text.
        content.addView(TextView(this@MainActivity).apply {
            text = "Evsatra Buddy v1.13.0 · cheap refresh + Termux downloads + automatic work"
            textSize = 10.5f
            setTextColor(textDim)
            gravity = Gravity.CENTER
            setPadding(0, Ui.dp(this@MainActivity, 22), 0, 0)
        })

        setContentView(ScrollView(this).apply {
            // The colour literal is above Int.MAX_VALUE, so Kotlin types it as a Long, and toInt()
            // keeps the low 32 bits as the ARGB int that setBackgroundColor needs.
            setBackgroundColor(0xFF0A1118.toInt())
            addView(content)
        })
    }

    /*
     * Hosts Buddy's control centre: each section is rebuilt from the mesh and from live permission
     * checks, not from cached view state. onResume attaches the approval UI, registers the approval
     * and mesh listeners, requeues tasks waiting for approval, schedules one debounced refresh of
     * every section and tries the gateway auto-start once per instance. onPause undoes the
     * registration in reverse order. All work runs on the main thread through scope, which onDestroy
     * cancels.
     */
    override fun onResume() {
        super.onResume()
        // The approval UI is attached before its listener is added; onPause removes the listener
        // before detaching, the mirror order.
        mesh.security.approvals.attachUi()
        mesh.security.approvals.addListener(approvalListener)
        MeshBus.add(meshListener)
        // Runs on every resume, so tasks left waiting for approval while the screen was away are
        // queued again.
        mesh.queue.requeueWaitingApproval()
        refreshAll()
        refreshGalaxy()
        // The gateway auto-start is only attempted once.
        if (!autoStartTried) { autoStartTried = true; maybeAutoStartOmniGateway() }
    }

    override fun onPause() {
        // Unregistration reverses onResume's order, so no callback arrives after the approval UI
        // is detached.
        mesh.security.approvals.removeListener(approvalListener)
        MeshBus.remove(meshListener)
        mesh.security.approvals.detachUi()
        super.onPause()
    }

    override fun onDestroy() {
        // Cancelling drops any pending debounced refresh, so no view is updated after destruction.
        scope.cancel()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for this request code is handled; any other result gets only the super
        // call.
        if (requestCode == REQ_WORKSPACE_TREE && resultCode == RESULT_OK) {
            val uri = data?.data ?: return
            // Keeps only the read and write grant bits from the returned flags, the bits
            // takePersistableUriPermission is given here.
            val flags = data.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // If persisting throws, the failure is swallowed and the folder is still recorded
            // below.
            runCatching { contentResolver.takePersistableUriPermission(uri, flags) }
            // Takes the last path segment after its final colon, e.g. "primary:Notes" gives
            // "Notes". A null or blank result becomes "Connected folder".
            val name = uri.lastPathSegment?.substringAfterLast(':')?.ifBlank { null } ?: "Connected folder"
            // Grant CREATE_EDIT workspace access on the picked folder.
            mesh.workspaceStore.grant("workspace.files", PermissionLevel.CREATE_EDIT,
                uri.toString(), name)
            // Called directly rather than through refreshAll, so the new grant shows before the
            // toast.
            refreshWorkspace()
            toast("Folder connected: $name")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Rebuilds the screen whether or not the permission was granted, so rows show the real
        // current state.
        refreshAll()
    }

    // ---- Refresh ----

    private fun refreshAll() {
        // Calls made while a pass is pending are dropped. For example, a permission result
        // arriving within 80 ms of onResume yields a single pass.
        if (refreshQueued) return
        refreshQueued = true
        scope.launch {
            delay(80)
            // Cleared before the pass runs, so a call made during the pass schedules a fresh one.
            refreshQueued = false
            refreshRuntime()
            refreshAccess()
            refreshProviders()
            refreshRouting()
            refreshCapabilities()
            refreshAutopilot()
            refreshTasks()
            refreshSkills()
            refreshMemory()
            refreshGoals()
            refreshUserModel()
            refreshWorkspace()
            refreshAiNetwork()
            refreshUniversal()
            refreshEngine(); refreshAcquisition(); refreshOmni(); refreshOmniTools(); refreshOmniWork(); refreshStudio()
            refreshSecurity()
        }
    }

    private fun refreshRuntime() {
        // The service's running state drives the status text, the button label and the colour
        // together.
        val running = BuddyOverlayService.isRunning()
        companionStatus.text = if (running)
            "Running. Tap for chat, drag to move, double-tap for the radial menu, long-press to talk."
        else "Stopped. Start it to place the floating companion over your phone."
        startButton.text = if (running) "Stop buddy" else "Start buddy"
        companionStatus.setTextColor(if (running) accent else textDim)
    }

    private fun refreshAccess() {
        // Rows are rebuilt from scratch each time, and each row's state comes from a fresh
        // permission check.
        accessContainer.removeAllViews()
        accessContainer.addView(accessRow(
            "Draw over other apps",
            "Required. Lets the buddy and its browser window float over other apps.",
            Settings.canDrawOverlays(this)
        ) {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")))
        })

        accessContainer.addView(accessRow(
            "Microphone",
            "Required for voice. Long-press the buddy to talk.",
            checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), REQUEST_MIC)
        })

        accessContainer.addView(accessRow(
            "Notifications",
            "Keeps the foreground service visible and reports task progress.",
            androidx.core.app.NotificationManagerCompat.from(this).areNotificationsEnabled()
        ) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33. Older devices go to the
            // app's notification settings.
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
            } else openAppNotificationSettings()
        })

        accessContainer.addView(accessRow(
            "Accessibility engine",
            "Reads the current screen, taps and types by element, and enables screen capture on Android 11+. Without it only web browsing and device tools work.",
            BuddyAccessibilityService.isEnabled(this)
        ) {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        })

        accessContainer.addView(accessRow(
            "Notification access (autopilot triggers)",
            "Lets the buddy summarise notifications and trigger scheduled work when one matches.",
            NotifyBridge.isEnabled(this)
        ) {
            // Open the listener settings; fall back to the main settings screen if that fails.
            val direct = Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
            // If starting the listener-settings intent throws, the general settings screen opens
            // instead.
            if (runCatching { startActivity(direct) }.isFailure) {
                startActivity(Intent(Settings.ACTION_SETTINGS))
            }
        })
    }

    private fun refreshProviders() {
        providersContainer.removeAllViews()
        // An empty list shows the placeholder and returns before any rows are built.
        val providers = mesh.providers.providers()
        if (providers.isEmpty()) {
            providersContainer.addView(subtitle("No providers yet. Add one to give Buddy a brain."))
            return
        }
        // Each row compares its id with this default id. The default gets a 1 dp accent border;
        // every other row gets colour 0 and width 0.
        val def = mesh.providers.defaultId()
        providers.forEach { p ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = Ui.rounded(surfaceAlt, Ui.dp(this@MainActivity, 12),
                    if (p.id == def) accent else 0, if (p.id == def) Ui.dp(this@MainActivity, 1) else 0)
                setPadding(Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 9),
                    Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 9))
            }
            // A blank provider name falls back to its kind's label.
            val name = p.name.ifBlank { p.kind.label }
            row.addView(title(name, 13.5f, textPrimary))
            // Reads as kind label and model, then " · DEFAULT" only on the default and " · vision"
            // when visionCapable is true.
            row.addView(subtitle("${p.kind.label} · ${p.model}${if (p.id == def) " · DEFAULT" else ""}${if (p.visionCapable()) " · vision" else ""}"))
            row.addView(subtitle(p.chatUrlForDisplay()))
            val btns = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, Ui.dp(this@MainActivity, 6), 0, 0)
            }
            // The current default gets no "Make default" button.
            if (p.id != def) btns.addView(actionButton("Make default") {
                // Routing is redrawn too because it depends on which provider is default.
                mesh.providers.setDefault(p.id); refreshProviders(); refreshRouting()
                toast("Default provider: ${p.name}")
            })
            btns.addView(actionButton("Delete") {
                // Deleting also redraws routing and capabilities, which both depend on the
                // provider list.
                mesh.providers.delete(p.id); refreshProviders(); refreshRouting(); refreshCapabilities()
            })
            row.addView(btns)
            // The 6 dp top margin spaces the rows apart.
            providersContainer.addView(row, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = Ui.dp(this@MainActivity, 6) })
        }
    }

    /*
     * Builds the main screen's changing sections from the state held by a BuddyMesh: a model picker
     * for each role, a capability report, cards for scheduled autopilot jobs and cards for the most
     * recent tasks. Each refresh method clears its container and rebuilds every child view from fresh
     * data, so calling it again never duplicates rows. Button, spinner and toggle handlers write
     * through to the mesh, then call the same refresh method to redraw. The mesh and containers are
     * lateinit and must be assigned before a refresh runs; only refreshTasks checks its container
     * first.
     */
    /**
     * Each role's spinner lists "Auto (default)" at position 0 and then the providers in stored
     * order, so spinner position i maps to providers[i - 1]; with no providers the section stays
     * empty.
     */
    private fun refreshRouting() {
        routingContainer.removeAllViews()
        val providers = mesh.providers.providers()
        if (providers.isEmpty()) return
        val head = Ui.label(this, "Model per role", 12.5f, textPrimary, true).apply {
            setPadding(0, Ui.dp(this@MainActivity, 14), 0, 0)
        }
        routingContainer.addView(head)
        // A blank provider name falls back to its model string, so every entry has a label.
        val labels = listOf("Auto (default)") + providers.map { it.name.ifBlank { it.model } }
        val routing = mesh.providers.routing()
        AgentRole.values().forEach { role ->
            val current = routing[role]
            // indexOfFirst gives -1 when the role has no route or its provider id no longer
            // exists, so adding 1 selects Auto; a route to the second provider gives index 2.
            val index = providers.indexOfFirst { it.id == current } + 1
            val spin = spinner(role.label, labels, index.coerceAtLeast(0)) { i ->
                val m = mesh.providers.routing().toMutableMap()
                // Choosing Auto removes the role's key rather than storing a value, so an absent
                // key means default routing.
                if (i == 0) m.remove(role)
                else providers.getOrNull(i - 1)?.let { m[role] = it.id }
                mesh.providers.saveRouting(m)
            }
            routingContainer.addView(spin)
        }
    }

    private fun refreshCapabilities() {
        capabilitiesText.text = mesh.capabilityReport()
        capabilitiesText.setTextColor(textDim)
    }

    /**
     * Shows one card per job with its summary, approval mode, next run, goal, last run and
     * controls, or a single placeholder line when no jobs exist.
     */
    fun refreshAutopilot() {
        autopilotContainer.removeAllViews()
        val jobs = mesh.autopilot.jobs()
        if (jobs.isEmpty()) {
            autopilotContainer.addView(subtitle("No scheduled jobs."))
            return
        }
        val fmt = SimpleDateFormat("d MMM HH:mm", Locale.getDefault())
        jobs.forEach { job ->
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = Ui.rounded(surfaceAlt, Ui.dp(this@MainActivity, 12))
                setPadding(Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 9),
                    Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 9))
            }
            card.addView(title(job.name, 13f, textPrimary))
            // The next run time is added only when nextRunAt is positive, giving for example "… ·
            // auto · next 3 Mar 09:15".
            card.addView(subtitle(job.summary() +
                (if (job.requiresApproval) " · approval required" else " · auto") +
                (if (job.nextRunAt > 0L) " · next ${fmt.format(Date(job.nextRunAt))}" else "")))
            card.addView(subtitle(job.goal.take(180)))
            if (job.lastStatus.isNotBlank()) {
                card.addView(subtitle("Last run: ${job.lastStatus} ${job.lastResult.take(80)}"))
            }
            card.addView(toggle("Enabled", job.enabled) { on ->
                mesh.autopilot.save(job.copy(enabled = on))
                scope.launch { mesh.autopilot.schedule() }
            })
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, Ui.dp(this@MainActivity, 4), 0, 0)
            }
            row.addView(actionButton("Run now") {
                // The runNow reply is shown with a leading "OK: " removed, and the list is rebuilt
                // so the last-run line updates.
                toast(mesh.autopilot.runNow(job.id).removePrefix("OK: "))
                refreshAutopilot()
            })
            row.addView(actionButton("Delete") {
                mesh.autopilot.delete(job.id)
                refreshAutopilot()
            })
            card.addView(row)
            autopilotContainer.addView(card, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = Ui.dp(this@MainActivity, 6)
            })
        }
    }

    private fun refreshTasks() {
        if (!::tasksContainer.isInitialized) return
        tasksContainer.removeAllViews()
        // At most six tasks are listed.
        val tasks = mesh.taskStore.latest(6)
        if (tasks.isEmpty()) {
            tasksContainer.addView(subtitle("No tasks yet. Ask Buddy for something that needs several steps."))
            return
        }
        val fmt = SimpleDateFormat("d MMM HH:mm", Locale.getDefault())
        tasks.forEach { task ->
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = Ui.rounded(surfaceAlt, Ui.dp(this@MainActivity, 12))
                setPadding(Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 9),
                    Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 9))
            }
            // Terminal tasks are drawn dim and active ones in the accent colour.
            val color = if (task.isTerminal) textDim else accent
            // The status name is shown with only its first letter capitalised, so FAILED becomes
            // "Failed"; Locale.US keeps the case mapping the same on every device.
            card.addView(title("${task.status.name.lowercase(Locale.US).replaceFirstChar {
                it.uppercase(Locale.US)
            }} · ${task.progressLine()}", 12.5f, color))
            card.addView(subtitle(task.goal.take(180)))
            val plan = task.plan
            if (plan != null) {
                // Counts finished steps against the plan size, for example "2/5 steps · " followed
                // by the task id.
                val done = plan.steps.count { it.status == StepStatus.DONE }
                card.addView(subtitle("$done/${plan.steps.size} steps · ${task.id}"))
            } else {
                card.addView(subtitle(task.id))
            }
            card.addView(subtitle("Updated " + fmt.format(Date(task.updatedAt))))
            if (task.result.isNotBlank()) {
                card.addView(subtitle("Result: " + task.result.take(260)))
            }
            // The error line appears only for a failed task whose error text is not blank.
            if (task.status == TaskStatus.FAILED && task.error.isNotBlank()) {
                card.addView(subtitle("Error: " + task.error.take(180)))
            }
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, Ui.dp(this@MainActivity, 4), 0, 0)
            }
            // Running and queued tasks offer Pause, paused tasks offer Resume, and other statuses
            // get neither button.
            when (task.status) {
                TaskStatus.RUNNING, TaskStatus.QUEUED -> row.addView(actionButton("Pause") {
                    mesh.queue.pause(task.id)
                    refreshTasks()
                })
                TaskStatus.PAUSED -> row.addView(actionButton("Resume") {
                    mesh.queue.resume(task.id)
                    refreshTasks()
                })
                else -> { }
            }
            // Cancel is added for every non-terminal status, next to Pause or Resume.
            if (!task.isTerminal) {
                row.addView(actionButton("Cancel") {
                    mesh.queue.cancel(task.id)
                    refreshTasks()
                })
            }
            card.addView(row)
            tasksContainer.addView(card, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = Ui.dp(this@MainActivity, 6)
            })
        }
    }

    /*
     * Renders three dashboard panels in an Activity: saved skills, stored memories with their counts,
     * and goals. Each refresh method empties its container, reads fresh data from a store or from the
     * mesh, and builds one card per item. Buttons on a card change the underlying data and then call
     * the same refresh again, so the panel shows the state after the change. Every lateinit field,
     * both stores and views, must be assigned before any refresh runs, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    // ── Skills ───────────────────────────────────────────────────────────────
    private fun refreshSkills() {
        // Clearing first keeps repeated refreshes from stacking duplicate cards.
        skillsContainer.removeAllViews()
        val skills = skillStore.all()
        // An empty store gets one placeholder line and no cards.
        if (skills.isEmpty()) {
            skillsContainer.addView(subtitle("No skills yet."))
            return
        }
        skills.forEach { skill ->
            val holder = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = Ui.rounded(surfaceAlt, Ui.dp(this@MainActivity, 12))
                setPadding(Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 9),
                    Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 9))
            }
            holder.addView(title(skill.name, 13.5f, textPrimary))
            holder.addView(subtitle(skill.description))
            if (skill.triggers.isNotEmpty()) {
                holder.addView(subtitle("Triggers: ${skill.triggers.joinToString(", ")}"))
            }
            // The run count appears only together with the step count, so a skill with 3 steps and
            // 5 runs shows "3 steps · run 5 times", while a stepless skill shows neither figure.
            if (skill.steps.isNotEmpty()) holder.addView(subtitle("${skill.steps.size} steps · run ${skill.runCount} times"))
            // A zero or negative interval adds no schedule line.
            if (skill.scheduleMinutes > 0) {
                holder.addView(subtitle("Scheduled every ${skill.scheduleMinutes} minutes via autopilot"))
            }
            holder.addView(actionButton("Delete") {
                // Deletes by id and rebuilds the whole list rather than removing only this card.
                skillStore.delete(skill.id)
                refreshSkills()
            })
            // Each card fills the container width, with a 6dp gap above it.
            skillsContainer.addView(holder, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = Ui.dp(this@MainActivity, 6) })
        }
    }

    // ── Memory ───────────────────────────────────────────────────────────────
    private fun refreshMemory() {
        // The status line needs the conversation turns, the notes and the per-type memory counts
        // before any cards are built.
        val turns = conversation.load()
        val notes = notesStore.all()
        val counts = mesh.memory.counts()
        memoryStatus.text = buildString {
            // Only types with a count above zero are listed, so a type labelled fact with 3
            // entries and another type with 0 give "3 facts", followed by the turn and note
            // totals.
            append(counts.entries.filter { it.value > 0 }.joinToString(" · ") {
                "${it.value} ${it.key.label}s"
            })
            append(" · ${turns.size} turns · ${notes.size} notes")
        }
        memoryContainer.removeAllViews()
        // At most the first 8 entries, in the order all() returns them, become rows, while the
        // status line still counts everything.
        val recent = mesh.memory.all().take(8)
        if (recent.isEmpty()) {
            memoryContainer.addView(subtitle("No stored memories yet."))
            return
        }
        recent.forEach { entry ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = Ui.rounded(surfaceAlt, Ui.dp(this@MainActivity, 10))
                setPadding(Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 7),
                    Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 7))
            }
            // Each row shows the type label and the entry text cut to 180 characters.
            row.addView(subtitle("[${entry.type.label}] ${entry.text.take(180)}"))
            row.addView(actionButton("Forget") {
                // Forgetting by id and then rerunning refreshMemory also recomputes the counts in
                // the status line.
                mesh.memory.forget(entry.id)
                refreshMemory()
            })
            memoryContainer.addView(row, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = Ui.dp(this@MainActivity, 5) })
        }
    }

    // ── Goals ────────────────────────────────────────────────────────────────
    private fun refreshGoals() {
        // active() and the paused goals (so they can be resumed) supply the cards, active() alone
        // the active figure, while all() only provides the total.
        val list = mesh.goals.active() + mesh.goals.all().filter { it.status == GoalStatus.PAUSED }
        val active = list.count { it.status != GoalStatus.PAUSED }
        val all = mesh.goals.all().size
        goalsStatus.text = "$active active · $all total · " +
                if (prefs.goalModeEnabled) "goal mode on" else "goal mode off"
        goalsContainer.removeAllViews()
        if (list.isEmpty()) {
            goalsContainer.addView(subtitle(
                "No goals yet. Tell Buddy what you want to achieve and it becomes a tracked goal with milestones and a strategy."
            ))
            return
        }
        // At most 6 goals get cards, even when more are active.
        list.take(6).forEach { goal ->
            val holder = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = Ui.rounded(surfaceAlt, Ui.dp(this@MainActivity, 11))
                setPadding(Ui.dp(this@MainActivity, 11), Ui.dp(this@MainActivity, 8),
                    Ui.dp(this@MainActivity, 11), Ui.dp(this@MainActivity, 8))
            }
            holder.addView(title(goal.title, 13.5f, textPrimary))
            holder.addView(subtitle("${goal.status.label} · ${goal.progressLabel()} · priority ${goal.priority}"))
            if (goal.outcome.isNotBlank()) {
                holder.addView(subtitle(goal.outcome.take(220)))
            }
            if (goal.strategy.isNotBlank()) {
                holder.addView(subtitle("Strategy: ${goal.strategy.take(140)}"))
            }
            // A strategy-review warning can only appear when the goal has a metric name; otherwise
            // the prompt to add one is shown instead.
            if (goal.metricName.isNotBlank()) {
                holder.addView(subtitle("Outcome metric: ${goal.metricLabel()}"))
                if (goal.strategyReviewNeeded) {
                    holder.addView(subtitle("Measured result is below target — the strategy needs review."))
                }
            } else {
                holder.addView(subtitle("No measurable outcome yet. Add one so preparation isn't mistaken for success."))
            }
            // Only the first 4 milestones are listed, and each title is cut to 100 characters.
            goal.milestones.take(4).forEach { milestone ->
                holder.addView(subtitle(
                    "· [${milestone.kind.label}] ${milestone.state.label}: ${milestone.title.take(100)}"
                ))
            }
            if (goal.blockers.isNotEmpty()) {
                // The blockers are joined first and then cut to 160 characters, so the last
                // blocker can end mid-text.
                holder.addView(subtitle("Needs you: ${goal.blockers.joinToString("; ").take(160)}"))
            }
            val actions = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            // A paused goal offers Resume, and every other status offers Pause, so exactly one of
            // the two buttons appears.
            if (goal.status == GoalStatus.PAUSED) {
                actions.addView(actionButton("Resume") {
                    mesh.goalEngine.setStatus(goal.id, GoalStatus.ACTIVE)
                    refreshGoals()
                })
            } else {
                actions.addView(actionButton("Pause") {
                    mesh.goalEngine.setStatus(goal.id, GoalStatus.PAUSED)
                    refreshGoals()
                })
            }
            // Unlike the other action buttons, this one does not call refreshGoals itself.
            actions.addView(actionButton("Record result") {
                showMetricDialog(goal)
            })
            actions.addView(actionButton("Achieved") {
                mesh.goalEngine.setStatus(goal.id, GoalStatus.ACHIEVED)
                refreshGoals()
            })
            actions.addView(actionButton("Delete") {
                mesh.goalEngine.deleteGoal(goal.id)
                refreshGoals()
            })
            holder.addView(actions)
            goalsContainer.addView(holder, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = Ui.dp(this@MainActivity, 6) })
        }
    }

    /*
     * Builds the user-model, goal and AI-provider sections of the screen from plain LinearLayout rows.
     * All data is read from a BuddyMesh, and user actions are written back to it. Each refresh method
     * clears its container and rebuilds it from the mesh, so button handlers change mesh state first
     * and then call the matching refresh to redraw. The two dialogs collect text fields, check them on
     * the positive button, pass the values to the goal engine and then refresh the goals. The lateinit
     * mesh must be assigned before any refresh or dialog runs.
     */
    // user model
    /**
     * The status line counts usable traits against all observed ones, and only the first ten
     * traits each get a row with pin and forget buttons.
     */
    private fun refreshUserModel() {
        val traits = mesh.userModel.all()
        // With 7 traits of which 3 report usable(), the status reads "3 validated · 7 observed ·
        // fully editable".
        val validated = traits.count { it.usable() }
        userModelStatus.text = "$validated validated · ${traits.size} observed · fully editable"
        // Clearing first keeps repeated refreshes from stacking duplicate rows.
        userModelContainer.removeAllViews()
        if (traits.isEmpty()) {
            userModelContainer.addView(subtitle(
                "Nothing validated yet. Explicit preferences and corrections will appear here."))
            return
        }
        for (t in traits.take(10)) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = Ui.rounded(surfaceAlt, Ui.dp(this@MainActivity, 10))
                setPadding(Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 7),
                    Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 7))
            }
            row.addView(subtitle(
                "[${t.category.label}] ${t.statement.take(200)}"))
            // Confidence is a fraction shown as a truncated percent, so 0.876 displays as 87%.
            row.addView(subtitle(
                "${(t.confidence * 100).toInt()}% · seen ${t.evidenceCount}× · ${t.scope}" +
                    (if (t.pinned) " · pinned" else "")))
            val r = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            r.addView(actionButton(if (t.pinned) "Unpin" else "Pin") {
                // The toggle flips the pinned value captured when this row was built, then
                // rebuilds the list so the label and state match the model.
                mesh.userModel.setPinned(t.id, !t.pinned); refreshUserModel() })
            r.addView(actionButton("Forget") {
                mesh.userModel.forget(t.id); refreshUserModel() })
            row.addView(r)
            userModelContainer.addView(row, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = Ui.dp(this@MainActivity, 5) })
        }
    }

    /**
     * The dialog is prefilled from the goal's stored metric fields, so saving unchanged fields
     * writes the same values back.
     */
    private fun showMetricDialog(goal: Goal) {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(this@MainActivity, 18), Ui.dp(this@MainActivity, 8),
                Ui.dp(this@MainActivity, 18), 0)
        }
        val name = input("Outcome measured, e.g. monthly income", goal.metricName)
        val unit = input("Unit, e.g. USD or customers", goal.metricUnit)
        // A target of zero or less leaves the field empty rather than showing 0.
        val target = input("Target value", if (goal.targetValue > 0)
            Goal.formatNumber(goal.targetValue) else "")
            .apply { inputType = InputType.TYPE_CLASS_NUMBER or
                InputType.TYPE_NUMBER_FLAG_DECIMAL }
        val current = input("Measured result now",
            Goal.formatNumber(goal.currentValue)).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or
                InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        val evidence = input("Evidence or source", goal.metricEvidence)
        box.addView(name); box.addView(unit); box.addView(target)
        box.addView(current); box.addView(evidence)
        AlertDialog.Builder(this)
            .setTitle("Outcome measurement")
            .setMessage("A plan or draft is preparation. Only a measured result counts toward achievement.")
            .setView(box)
            .setPositiveButton("Save") { _, _ ->
                if (name.text.toString().trim().isBlank()) {
                    // A blank outcome name stops the save; the dialog still closes, because
                    // AlertDialog dismisses after a button click.
                    toast("What outcome should be measured?"); return@setPositiveButton
                }
                // Target text that does not parse becomes 0.0, and the goal's baseline is passed
                // through unchanged.
                mesh.goalEngine.setOutcomeMetric(goal.id,
                    name.text.toString().trim(), unit.text.toString().trim(),
                    target.text.toString().trim().toDoubleOrNull() ?: 0.0,
                    goal.baselineValue)
                // A reading is recorded only when the current-value field is non-empty; text that
                // fails to parse records 0.0 with the given evidence.
                current.text.toString().trim().takeIf { it.isNotEmpty() }?.let {
                    mesh.goalEngine.recordMetric(goal.id, it.toDoubleOrNull() ?: 0.0,
                        evidence.text.toString().trim())
                }
                // Redraws the goals so the new metric and reading appear without leaving the
                // screen.
                refreshGoals(); toast("Measurement saved")
            }
            .setNegativeButton("Cancel", null).show()
    }

    /**
     * A goal is created only when both the name and the success description are non-blank after
     * trimming; otherwise only a toast is shown.
     */
    private fun showAddGoalDialog() {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(this@MainActivity, 18), Ui.dp(this@MainActivity, 8),
                Ui.dp(this@MainActivity, 18), 0)
        }
        val name = input("Goal, e.g. Launch my side business", "")
        val target = input("What does success look like?", "")
        box.addView(name); box.addView(target)
        AlertDialog.Builder(this)
            .setTitle("New goal")
            .setView(box)
            .setPositiveButton("Create") { _, _ ->
                val g = name.text.toString().trim()
                val t = target.text.toString().trim()
                if (g.isNotBlank() && t.isNotBlank()) {
                    mesh.goalEngine.createGoal(g, t)
                    refreshGoals()
                    toast("Goal created")
                } else toast("Goal and outcome are both required")
            }
            .setNegativeButton("Cancel", null).show()
    }

    // ── AI provider network

    internal fun refreshAiNetwork() {
        // The profile list is read once, and every row and button below works on this snapshot.
        val aiProfiles = mesh.aiRegistry.profiles()
        // Three status lines are stacked: registry, connectors and usage summary.
        aiNetworkStatus.text = "${mesh.aiRegistry.statusLine()}\n${mesh.aiConnectors.statusLine()}\n${mesh.aiUsage.summary()}"
        aiNetworkContainer.removeAllViews()
        if (aiProfiles.isEmpty()) {
            aiNetworkContainer.addView(subtitle(
                "No providers configured. Add an API provider above to give Buddy intelligence."))
            return
        }
        for (p in aiProfiles) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = Ui.rounded(surfaceAlt, Ui.dp(this@MainActivity, 10))
                setPadding(Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 7),
                    Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 7))
            }
            row.addView(title("${p.label} · ${p.status.label}", 12.5f, textPrimary))
            row.addView(subtitle(
                "${p.capabilityLine()} · ${p.costTier}" +
                    (if (p.enabled) "" else " · disabled")))
            row.addView(subtitle(p.detail.take(200)))
            row.addView(subtitle("Health: ${p.usageNote.take(120)}"))
            val rowButtons = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            // Providers installed as apps get no Test or Enable buttons; they get "Open app" only
            // when a package name is known, and otherwise no buttons at all.
            if (p.source != AISource.INSTALLED_APP) {
                rowButtons.addView(actionButton("Test") {
                    // The test is launched on the activity scope, so the click handler returns at
                    // once while the check runs.
                    scope.launch { refreshAiNetworkAfterProbe(p) }
                })
                rowButtons.addView(actionButton(if (p.enabled) "Disable" else "Enable") {
                    // The flag is flipped from the snapshot value, then the section is rebuilt to
                    // show the new state.
                    mesh.aiRegistry.setEnabled(p.id, !p.enabled)
                    refreshAiNetwork()
                })
            } else if (p.appPackage.isNotBlank()) {
                rowButtons.addView(actionButton("Open app") {
                    mesh.aiRegistry.openApp(p.appPackage)
                })
            }
            row.addView(rowButtons)
            aiNetworkContainer.addView(row, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = Ui.dp(this@MainActivity, 5) })
        }
    }

    /*
     * Each engine and AI acquisition action follows the same path: it reads input fields on the main
     * thread, runs a blocking helper on the IO dispatcher, then refreshes the matching status text. It
     * shows the helper's text in a dialog only if the activity is still alive. All engine state
     * (pairing, directory, port, strategy, last task id) lives on mesh.engine, which the refresh
     * methods read and cycleEngineStrategy writes.
     */
    private fun probeAiModels() {
        toast("Testing configured models…")
        scope.launch {
            // The report is truncated to 4000 characters so the dialog message stays bounded.
            val report = withContext(Dispatchers.IO) { probeAiModelsResult() }
            refreshAiNetwork()
            // A dialog can't attach to an activity that is finishing or destroyed, so the result
            // is dropped in that case.
            if (!isFinishing && !isDestroyed) {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Model connectivity")
                    .setMessage(report.take(4000))
                    .setPositiveButton("Close", null).show()
            }
        }
    }

    // ---------- Termux engine actions ----------

    private fun refreshEngine() {
        val engine = mesh.engine
        engineStatus.text = buildString {
            append(if (engine.paired()) "Paired: ${engine.directory} · 127.0.0.1:${engine.port}" else "Not paired yet")
            append(" · strategy ").append(engine.strategy)
            if (engine.lastTaskId.isNotBlank()) append(" · last ").append(engine.lastTaskId)
        }
        // Fields are filled only when blank, so text the user is editing survives later refreshes.
        if (engineDirField.text.isNullOrBlank()) engineDirField.setText(engine.directory.ifBlank { "~/evsatra-engine" })
        if (enginePortField.text.isNullOrBlank()) enginePortField.setText(engine.port.toString())
        engineStrategyButton.text = "Strategy: ${engine.strategy}"
    }

    private fun runEngineAction(action: String) {
        val dir = engineDirField.text.toString()
        // An empty or non-numeric port such as "abc" falls back to 8791.
        val port = enginePortField.text.toString().toIntOrNull() ?: TermuxEngine.DEFAULT_PORT
        toast("Engine: $action…")
        scope.launch {
            // dir and port are captured before the launch, so edits made while the action runs
            // don't affect it.
            val result = withContext(Dispatchers.IO) { engineActionResult(this@MainActivity, action, dir, port) }
            refreshEngine()
            if (!isFinishing && !isDestroyed) {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Termux engine · $action")
                    .setMessage(result.take(20000))
                    .setPositiveButton("Close", null).show()
            }
        }
    }

    private fun cycleEngineStrategy() {
        val order = listOf("auto", "native", "simple", "crew", "swarm", "autogen")
        // An unknown strategy gives index -1, which is coerced to 0 and so advances to "native".
        val current = order.indexOf(mesh.engine.strategy).coerceAtLeast(0)
        // The index wraps at the end: "autogen" at 5 gives (5 + 1) % 6 = 0, which is "auto".
        val next = order[(current + 1) % order.size]
        mesh.engine.strategy = next
        refreshEngine()
        toast("Strategy: $next")
    }

    private fun confirmEngineTask() {
        val task = engineTaskField.text.toString().trim()
        if (task.isEmpty()) {
            toast("Describe the task first")
            return
        }
        // The checkbox is read when the dialog opens, so toggling it before pressing Run has no
        // effect on the task.
        val allow = engineApprove.isChecked
        AlertDialog.Builder(this)
            .setTitle("Run this task in Termux?")
            .setMessage(
                task.take(1500) +
                    "\n\nStrategy: ${mesh.engine.strategy}" +
                    "\nTermux tools: ${if (allow) "allowed for this task" else "blocked (text only)\n\nReasoning uses the local model on this device. Commands are reported as evidence only when the engine actually runs them."}"
            )
            .setPositiveButton("Run") { _, _ -> runEngineTask(task, allow) }
            .setNegativeButton("Cancel", null).show()
    }

    private fun runEngineTask(task: String, allow: Boolean) {
        toast("Engine working…")
        scope.launch {
            val result = withContext(Dispatchers.IO) { engineTaskResult(this@MainActivity, task, allow) }
            refreshEngine()
            if (!isFinishing && !isDestroyed) {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Engine result")
                    .setMessage(result.take(20000))
                    .setPositiveButton("Close", null).show()
            }
        }
    }

    private fun refreshAcquisition() {
        acquisitionStatus.text = buildString {
            append(
                if (mesh.engine.paired()) "Engine paired — catalog, install pipeline and registry are live"
                else "Pair the Termux engine above first"
            )
            // This counts the entries returned by aiLevels.levels(), whether or not the engine is
            // paired.
            append(" · ").append(mesh.aiLevels.levels().size)
            append(" installed AI app(s), open/share level unless a real endpoint exists")
        }
    }

    /**
     * Splits on commas, trims each part and drops empty ones, so "a, ,b" yields ["a", "b"].
     */
    fun acquireIds(): List<String> =
        acquisitionIdField.text.toString().split(',').map { it.trim() }.filter { it.isNotEmpty() }

    private fun runAcquireAction(action: String, allowLarge: Boolean = false) {
        val id = acquisitionIdField.text.toString().trim()
        val prompt = acquisitionPromptField.text.toString()
        // Only these actions need an id; any other action goes ahead with an empty one.
        if (action in setOf("install", "test", "remove", "invoke") && id.isEmpty()) {
            toast("Type the catalog or registry id first")
            return
        }
        // Invoke also needs a non-blank prompt, but other actions pass the prompt through as
        // typed, even if empty.
        if (action == "invoke" && prompt.isBlank()) {
            toast("Type a prompt for Invoke first")
            return
        }
        toast("AI acquisition: $action…")
        scope.launch {
            // The id is trimmed here, but the prompt is passed exactly as entered.
            val result = withContext(Dispatchers.IO) { acquireActionResult(this@MainActivity, action, id, allowLarge, prompt) }
            refreshAcquisition()
            if (!isFinishing && !isDestroyed) {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("AI · $action")
                    .setMessage(result.take(20000))
                    .setPositiveButton("Close", null).show()
            }
        }
    }

    /*
     * Runs the Omni panel of the activity. Confirmation dialogs guard the Termux install and remove
     * actions. refreshOmni either shows a cached assembly report or fetches a new one off the main
     * thread, and renderOmniAssembly turns that report into one row per AI app. Every coroutine runs
     * in a main-thread scope: blocking work is wrapped in withContext(Dispatchers.IO), and results are
     * applied only while the activity is neither finishing nor destroyed. assemblySignature remembers
     * the last rendered report so that an unchanged report leaves the view tree alone.
     */
    /** Confirm before installing a catalog resource; "Allow large" permits downloads of 1 GB or more. */
    private fun confirmAcquireInstall() {
        // The id is trimmed, so an id of only spaces counts as empty and no dialog opens.
        val id = acquisitionIdField.text.toString().trim()
        if (id.isEmpty()) { toast("Type the catalog id first, for example llama3.2-1b"); return }
        // Install passes false and Allow large passes true as the second argument of
        // runAcquireAction. Cancel only dismisses the dialog.
        AlertDialog.Builder(this)
            .setTitle("Install an AI through Termux?")
            .setMessage(
                "Resource: $id\n\n" +
                "The engine validates compatibility, RAM and storage, downloads and installs, configures, " +
                "then runs a real test. Only a passing resource becomes a Buddy tool; a download alone is " +
                "not success.\n\n" +
                "Models and downloads of 1 GB or more need \"Allow large\" — nothing large is fetched " +
                "without that second confirmation.",
            )
            .setPositiveButton("Install") { _, _ -> runAcquireAction("install", false) }
            .setNeutralButton("Allow large") { _, _ -> runAcquireAction("install", true) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Confirm before removing an installed resource and its registry entry. */
    private fun confirmAcquireRemove() {
        val id = acquisitionIdField.text.toString().trim()
        if (id.isEmpty()) { toast("Type the registry id first"); return }
        // Remove calls runAcquireAction with the action name alone.
        AlertDialog.Builder(this)
            .setTitle("Remove an installed AI?")
            .setMessage(
                id + " will be uninstalled or its downloaded model deleted, and its registry entry removed. " +
                "System packages installed with pkg are never removed by Buddy; the engine reports that instead.",
            )
            .setPositiveButton("Remove") { _, _ -> runAcquireAction("remove") }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Assemble = scan the phone and render; Connect = drive one AI's real setup. */
    private fun refreshOmni(force: Boolean = false) {
        // Returns early until omniStatus has been assigned. The other view fields are assumed to
        // be set along with it.
        if (!::omniStatus.isInitialized) return
        // The saved port is filled in only when the field is blank, so a port the user typed is
        // never overwritten.
        if (omniPortField.text.isNullOrBlank()) {
            omniPortField.setText(mesh.omni.port.toString())
        }
        val omniAccess = OmniAccessibilityBridge.status(this)
        omniAutostartButton.text = "Autostart: ${if (OmniGatewayBoot.enabled(this)) "on" else "off"}"

        // Never probe the gateway from the UI thread; a cached report is shown as is.
        val cached = mesh.omniAssembly.cached()
        // When not forced and a cached report exists, the method renders on the spot with no IO. A
        // missing summary falls back to the pending text.
        if (!force && cached != null) {
            val summary = mesh.omni.cachedSummary() ?: "gateway: first check pending"
            omniStatus.text = "$summary · $omniAccess"
            renderOmniAssembly(cached)
            return
        }
        omniStatus.text = "Checking the gateway on 127.0.0.1:${mesh.omni.port}… · $omniAccess"
        scope.launch {
            // Both checks run on the IO dispatcher.
            val summary = withContext(Dispatchers.IO) { omniGatewaySummary() }
            // This runs only after the summary check has finished, so the two checks run one after
            // the other, not in parallel.
            val fresh = withContext(Dispatchers.IO) { refreshOmniReport(force) }
            // The activity may have closed while the IO work ran, so the views are touched only if
            // it is still alive.
            if (!isFinishing && !isDestroyed) {
                // Accessibility status is read again because it may have changed during the
                // checks.
                omniStatus.text = "$summary · ${OmniAccessibilityBridge.status(this@MainActivity)}"
                renderOmniAssembly(fresh)
                refreshOmniTools(force)
            }
        }
    }

    private fun renderOmniAssembly(report: AssemblyReport) {
        // The signature covers the report time, gateway and bridge flags, and each entry's id,
        // level, route and pending text. Because the time is included, a report with a new time
        // always re-renders, while the same cached report rendered twice is skipped.
        val sig = "${report.at}|${report.gatewayUp}|${report.bridgeEnabled}|" +
            report.entries.joinToString(",") { "${it.id}:${it.level.name}:${it.route}:${it.pending}" }
        if (sig == assemblySignature) return     // nothing changed; don't touch the tree
        assemblySignature = sig

        omniAssemblyStatus.text =
            "${report.connectedCount} of ${report.installedCount} installed AI app(s) " +
                "fully connected · gateway ${if (report.gatewayUp) "up" else "down"} · " +
                "omni bridge ${if (report.bridgeEnabled) "enabled" else "off"}"

        // Old rows are removed so that rebuilding does not duplicate entries.
        omniAssemblyContainer.removeAllViews()
        report.entries.forEach { e ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, Ui.dp(this@MainActivity, 6), 0, 0)
            }
            val info = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            // ✓ marks a connected app, · an installed but unconnected one, and — one that is not
            // installed. Connected takes precedence.
            val mark = if (e.connected) "✓ " else if (e.installed) "· " else "— "
            info.addView(Ui.label(this,
                "$mark${e.label}  ·  ${e.level.label}", 12f,
                if (e.connected) accent else textPrimary, true))
            val detail = e.route +
                (if (e.pending.isNotBlank()) " · left: ${e.pending}" else "")
            info.addView(Ui.label(this, detail, 10.5f, textDim))
            // Zero width with weight 1 lets the text column fill the space left over by the
            // button.
            row.addView(info, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val action = if (e.installed) "Connect" else "Install"
            // Both Install and Connect call connectOmniApp with the entry's id and label.
            row.addView(actionButton(action) { connectOmniApp(e.id, e.label) })
            omniAssemblyContainer.addView(row)
        }
    }

    /** Run the assembler, then render and show its report. */
    private fun assembleOmni() {
        toast("Assembling every AI on this phone…")
        scope.launch {
            // Forces a full scan and skips the cached report.
            val report = withContext(Dispatchers.IO) { refreshOmniReport(force = true) }
            if (!isFinishing && !isDestroyed) {
                renderOmniAssembly(report)
                // The rendered report is cut to 20000 characters before it is shown.
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Omni assembly")
                    .setMessage(report.render().take(20000))
                    .setPositiveButton("Close", null)
                    .show()
            }
        }
    }

    /** Connect one AI app and show the result. */
    private fun connectOmniApp(appId: String, label: String) {
        toast("Connecting $label…")
        scope.launch {
            val out = withContext(Dispatchers.IO) { ConnectOmniAppResult(this@MainActivity, appId)() }
            // Starts a forced refresh on the main thread before the alive check here. refreshOmni
            // repeats that check inside its own launch.
            refreshOmni(force = true)
            if (!isFinishing && !isDestroyed) {
                // The connect output is cut to 8000 characters.
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Connect · $label")
                    .setMessage(out.take(8000))
                    .setPositiveButton("Close", null)
                    .show()
            }
        }
    }

    private fun toggleOmniAutostart() {
        // Flips the stored setting. The non-forced refresh then updates the autostart label,
        // reusing the cached report if there is one.
        val next = !OmniGatewayBoot.enabled(this)
        OmniGatewayBoot.setEnabled(this, next)
        refreshOmni()
        if (!next) {
            toast("Gateway auto-start off")
            return
        }
        // The explanatory dialog appears only when auto-start is turned on. Start now calls
        // startOmniGateway.
        AlertDialog.Builder(this)
            .setTitle("Gateway auto-start on")
            .setMessage(
                "Buddy now tries to start the gateway when the phone boots and when this " +
                "screen opens, using Termux's own RUN_COMMAND service.\n\n" +
                "That only works when ~/.termux/termux.properties contains " +
                "allow-external-apps = true and Termux has been opened once since boot.\n\n" +
                "The dependable route is Termux:Boot: copy " +
                "termux-engine/boot/evsatra-gateway.sh to ~/.termux/boot/ and chmod 700 it. " +
                "It then starts at every boot with no app involved.\n\n" +
                "Script Buddy calls: ${OmniGatewayBoot.script(this)}\n\n" +
                "Nothing is reported as running unless /health really answers.",
            )
            .setPositiveButton("Start now") { _, _ -> startOmniGateway() }
            .setNegativeButton("Close", null)
            .show()
    }

    /*
     * Drives a panel for a local gateway and Galaxy AI. Each button handler starts a coroutine on the
     * activity's main-thread scope, does its slow work on the IO dispatcher, then shows the result in
     * an AlertDialog and sometimes in the galaxyStatus line. The lateinit views galaxyStatus,
     * galaxyBridgeField and galaxyBridgeUrlField must be assigned before any handler except
     * refreshGalaxy runs. A dialog is shown only after checking that the activity is neither finishing
     * nor destroyed, since a coroutine may resume after the window is gone.
     */
    // ===== gateway + Galaxy AI ================================
    private fun startOmniGateway() {
        toast("Starting the gateway through Termux…")
        scope.launch {
            // refreshOmni(force = true) runs whatever the result says, and the dialog shows at
            // most 8000 characters of it.
            val res = withContext(Dispatchers.IO) { AutoStartOmniGatewayResult(this@MainActivity)() }
            refreshOmni(force = true)
            if (!isFinishing && !isDestroyed) {
                AlertDialog.Builder(this@MainActivity).setTitle("Gateway start")
                    .setMessage(res.take(8000)).setPositiveButton("Close", null).show()
            }
        }
    }

    private fun showOmniKeyVault() {
        scope.launch {
            val provs = withContext(Dispatchers.IO) { omniKeyVaultProviders() }
            // This check comes after the IO call returns, since the activity may have closed while
            // waiting. A null provider list takes the branch that reports the gateway as not
            // answering on mesh.omni.port.
            if (isFinishing || isDestroyed) return@launch
            val text = buildString {
                if (provs == null) {
                    append("The gateway is not answering on 127.0.0.1:")
                        .append(mesh.omni.port).append(", so its provider table cannot be shown.\n")
                    append("Start it with Start gateway, then open this again.\n\n")
                } else {
                    append("Gateway providers on this phone:\n")
                    for (p in provs) {
                        // optBoolean gives false for an absent field, so a provider without
                        // "configured" is listed as "no key". For example,
                        // {"id":"x","configured":false,"needs_key":true,"model":"m"} becomes "· x
                        // — no key (needs m)".
                        val ok = p.optBoolean("configured")
                        append("· ").append(p.optString("id")).append(" — ")
                        append(if (ok) "key set" else "no key")
                        if (!ok && p.optBoolean("needs_key"))
                            append(" (needs ").append(p.optString("model")).append(")")
                        append('\n')
                    }
                    append('\n')
                }
                // This guidance is appended in both branches, after either the provider list or
                // the note that the gateway is not answering.
                append("Add a key you own, in one place:\n")
                append("  cd ~/evsatra && python3 omni_gateway.py --keys-template\n")
                append("  nano ~/.evsatra-omni/omni.env\n")
                append("  ./omni-gateway.sh restart && ./omni-gateway.sh status\n\n")
                append("Official key pages:\n")
                append("· Gemini — aistudio.google.com/apikey\n")
                append("· OpenAI — platform.openai.com/api-keys\n")
                append("· Claude — console.anthropic.com\n")
                append("· Grok — console.x.ai\n")
                append("· Perplexity — perplexity.ai/settings/api\n\n")
                append("Keys in that file are read by the gateway only, mode 600, and never leave ")
                append("the phone. Buddy shows whether a key exists, never the value.\n\n")
                append("No key harvesting: Buddy does not search GitHub or any other site for ")
                append("keys. A key committed in someone's repository belongs to that person, and ")
                append("using it is credential theft — it breaks GitHub's terms and gets the model ")
                append("account banned. Every key here has to be issued to you.")
            }
            AlertDialog.Builder(this@MainActivity).setTitle("Key vault · your own keys")
                .setMessage(text.take(12000)).setPositiveButton("Close", null).show()
        }
    }

    private fun refreshGalaxy() {
        // Returns early until galaxyStatus is assigned, because reading an unassigned lateinit
        // throws. It then also reads galaxyBridgeUrlField, so both fields have to be assigned
        // together.
        if (!::galaxyStatus.isInitialized) return
        galaxyStatus.text = GalaxyAI.status(this).lineSequence().firstOrNull() ?: ""
        // The stored URL is copied in only when the field is blank, so text the user has typed
        // survives a refresh.
        if (galaxyBridgeUrlField.text.isNullOrBlank())
            galaxyBridgeUrlField.setText(S24Bridge.url(this))
    }

    private fun runGalaxyAction(action: String) {
        // "status" is answered at once without a coroutine. Every other action goes through
        // galaxyActionResult inside the scope.
        if (action == "status") {
            val s = GalaxyAI.status(this)
            galaxyStatus.text = s.lineSequence().firstOrNull() ?: ""
            AlertDialog.Builder(this).setTitle("Galaxy AI · status")
                .setMessage(s.take(12000)).setPositiveButton("Close", null).show()
            return
        }
        toast("Galaxy: $action…")
        scope.launch {
            // The status line gets the first 180 characters of the result, and the dialog gets the
            // first 5000.
            val res = withContext(Dispatchers.Main) { galaxyActionResult(this@MainActivity, action) }
            if (isFinishing || isDestroyed) return@launch
            galaxyStatus.text = res.take(180)
            AlertDialog.Builder(this@MainActivity).setTitle("Galaxy · $action")
                .setMessage(res.take(5000)).setPositiveButton("Close", null).show()
        }
    }

    private fun openAccessibilitySettings() {
        // Catching Throwable turns any failure to launch the settings screen, such as no activity
        // handling the intent, into a toast.
        try {
            startActivity(GalaxyAI.accessibilitySettingsIntent())
        } catch (_: Throwable) {
            toast("Android did not open its accessibility settings")
        }
    }

    private fun askS24Bridge() {
        val msg = galaxyBridgeField.text.toString().trim()
        // Blank input is rejected before a coroutine starts, so the bridge is never sent an empty
        // message.
        if (msg.isEmpty()) { toast("Type what to ask the S24 bridge first"); return }
        toast("Asking the S24 bridge…")
        scope.launch {
            val res = withContext(Dispatchers.IO) { AskS24BridgeResult(this@MainActivity, msg)() }
            if (isFinishing || isDestroyed) return@launch
            // Only the reply's first line, capped at 180 characters, goes to the status line. The
            // dialog keeps up to 16000 characters.
            galaxyStatus.text = res.lineSequence().firstOrNull().orEmpty().take(180)
            AlertDialog.Builder(this@MainActivity).setTitle("S24 bridge")
                .setMessage(res.take(16000)).setPositiveButton("Close", null).show()
        }
    }

    private fun showBridgeHealth() {
        toast("Checking the S24 bridge…")
        scope.launch {
            val res = withContext(Dispatchers.IO) { bridgeHealthResult() }
            if (isFinishing || isDestroyed) return@launch
            AlertDialog.Builder(this@MainActivity).setTitle("S24 bridge · health")
                .setMessage(res.take(6000)).setPositiveButton("Close", null).show()
        }
    }

    private fun saveS24BridgeUrl() {
        val typed = galaxyBridgeUrlField.text.toString().trim()
        S24Bridge.setUrl(this, typed)
        // After saving, the field is rewritten from S24Bridge.url, so it shows the value S24Bridge
        // returns rather than the raw trimmed text.
        galaxyBridgeUrlField.setText(S24Bridge.url(this))
        toast("S24 bridge URL saved")
    }

    /*
     * Wires the Omni panel's buttons and text fields to gateway, dispatch and Termux helpers. Each
     * action reads and trims its field, blocks with a toast when needed input is missing, then
     * launches on the activity scope. The work runs on the IO dispatcher, after which the coroutine
     * resumes on the main thread to refresh the Omni view and show the result in a dialog or status
     * line. The shared BuddyMesh holds the gateway port, token and dispatch targets.
     */
    private fun saveOmniGateway() {
        // A blank or non-numeric entry gives null and keeps the current port, so " 8080 " saves
        // 8080 but "80a" changes nothing.
        val port = omniPortField.text.toString().trim().toIntOrNull()
        if (port != null) mesh.omni.port = port
        val token = omniTokenField.text.toString().trim()
        // An empty field keeps the stored token. The field is cleared after saving so the token
        // does not stay visible on screen.
        if (token.isNotEmpty()) { mesh.omni.token = token; omniTokenField.setText("") }
        refreshOmni()
        toast("Gateway setting saved")
    }

    private fun openOmniBridgeSettings() {
        val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        // If the accessibility settings screen cannot be started, the general settings screen
        // opens instead.
        runCatching { startActivity(intent) }.onFailure {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

    private fun runOmniAction(action: String) {
        val prompt = omniPromptField.text.toString().trim()
        // Only "ask" needs a prompt; every other action runs even when the prompt is empty.
        if (action == "ask" && prompt.isEmpty()) { toast("Type a prompt first"); return }
        toast("Omni: $action…")
        scope.launch {
            val result = withContext(Dispatchers.IO) { omniActionTask(this@MainActivity, action, prompt) }
            refreshOmni(true)
            // The activity may have finished while the IO work ran, so the dialog is skipped then.
            // refreshOmni(true) has already run by this point.
            if (isFinishing || isDestroyed) return@launch
            AlertDialog.Builder(this@MainActivity).setTitle("Omni · $action")
                .setMessage(result.take(20000)).setPositiveButton("Close", null).show()
        }
    }

    private fun confirmOmniDispatch() {
        val app = omniAppField.text.toString().trim()
        val prompt = omniPromptField.text.toString().trim()
        if (app.isEmpty() || prompt.isEmpty()) { toast("Type an app id and a prompt first"); return }
        // An unknown app id gives a null target, so the dialog title falls back to the raw id.
        val target = mesh.omni.target(app)
        val label = target?.label ?: app
        val hasBridge = OmniAccessibilityBridge.isEnabled(this)
        AlertDialog.Builder(this).setTitle("Send this prompt to $label?")
            .setMessage(
                "Route: share intent, a verified deep link, or an app launch, in that order.\n\n" +
                "The prompt is copied to the clipboard. " +
                (if (hasBridge) "The Omni accessibility bridge is enabled: it can type the prompt into the " +
                    "app's field, press send and capture the reply." else
                    "The Omni accessibility bridge is off: the app takes the prompt but Buddy cannot read the answer.") +
                "\n\n" + label + " owns the send and its subscription. Buddy never claims to have called its private model."
            )
            .setPositiveButton("Dispatch") { _, _ -> runOmniDispatch(app, prompt) }
            .setNegativeButton("Cancel", null).show()
    }

    private fun runOmniDispatch(app: String, prompt: String) {
        toast("Dispatching…")
        scope.launch {
            val dispatch = withContext(Dispatchers.IO) { omniDispatchTask(this@MainActivity, app, prompt) }
            refreshOmni(true)
            if (isFinishing || isDestroyed) return@launch
            AlertDialog.Builder(this@MainActivity)
                .setTitle(if (dispatch.ok) "Dispatched" else "Not dispatched")
                .setMessage(dispatch.message + "\n\nRoute: " + dispatch.route.label + "\nTarget: " + dispatch.target.label)
                .setPositiveButton("Close", null).show()
        }
    }

    /**
     * Starts the Omni gateway when auto-start is enabled and the gateway is not
     * already up, then shows the first line of the result in the status view.
     */
    private fun maybeAutoStartOmniGateway() {
        if (!OmniGatewayBoot.enabled(this)) return
        scope.launch {
            // If the gateway is already up, the coroutine ends without starting it or refreshing
            // the view.
            if (
                withContext(Dispatchers.IO) {
                    AutoStartOmniGatewayCheck(this@MainActivity)()
                }
            ) return@launch
            val result = withContext(Dispatchers.IO) { AutoStartOmniGatewayResult(this@MainActivity)() }
            refreshOmni(true)
            if (isFinishing || isDestroyed) return@launch
            // Only the first line is kept, cut to 180 characters. An empty result leaves the
            // status empty.
            omniStatus.text = result.lineSequence().firstOrNull().orEmpty().take(180)
        }
    }

    private fun confirmTermuxTool() {
        val wanted = omniToolField.text.toString().trim()
        // An empty tool field runs the general Termux tools action right away, with no plan
        // dialog.
        if (wanted.isEmpty()) { runTermuxTools(); return }
        toast("Checking what $wanted needs…")
        scope.launch {
            // The plan is fetched and shown first. The install only starts when the user presses
            // "Run in Termux".
            val plan = withContext(Dispatchers.IO) { ConfirmTermuxPlanTask(this@MainActivity, wanted)() }
            if (isFinishing || isDestroyed) return@launch
            AlertDialog.Builder(this@MainActivity).setTitle("Download & use · $wanted")
                .setMessage(plan.take(12000))
                .setPositiveButton("Run in Termux") { _, _ -> runTermuxTool(wanted) }
                .setNegativeButton("Cancel", null).show()
        }
    }

    private fun runTermuxTool(wanted: String) {
        toast("Installing through Termux…")
        scope.launch {
            val result = withContext(Dispatchers.IO) { termuxToolTask(this@MainActivity, wanted) }
            // "omni-tools" is invalidated before refreshOmni(true), so the refresh comes after the
            // invalidation once the install returns.
            refreshGate.invalidate("omni-tools")
            refreshOmni(true)
            if (isFinishing || isDestroyed) return@launch
            AlertDialog.Builder(this@MainActivity).setTitle("Termux · $wanted")
                .setMessage(result.take(20000)).setPositiveButton("Close", null).show()
        }
    }

    /*
     * Android activity that drives the Omni tools, Omni work and Buddy Studio panels from their
     * buttons. Long tasks follow one pattern: show a toast, launch on the main-thread scope, and run
     * the blocking call on Dispatchers.IO. The matching status views are then refreshed, and the
     * result appears in a dialog capped at 20000 characters, but only while the activity is still
     * alive. `mesh` must be assigned before any handler runs, because every panel reads its state from
     * it.
     */
    private fun runTermuxTools() {
        toast("Reading the Termux tool catalog…")
        scope.launch {
            val catalog = withContext(Dispatchers.IO) { termuxToolsTask(this@MainActivity) }
            refreshOmniTools(force = true)
            // The IO call can finish after the activity is closing, and showing a dialog on a
            // finishing or destroyed activity would fail, so the dialog is skipped then.
            if (!isFinishing && !isDestroyed) {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Termux tools")
                    .setMessage(catalog.take(20000))
                    .setPositiveButton("Close", null).show()
            }
        }
    }

    private fun refreshOmniTools(force: Boolean = false) {
        // Returns quietly until the status view exists, so this can be called before the panel is
        // built.
        if (!::omniToolsStatus.isInitialized) return
        // `force` bypasses the gate. After reading the catalog, runTermuxTools forces a refresh so
        // the line is current, even within 20000 ms of the last refresh.
        if (!force && !refreshGate.due("omni-tools", 20000L)) return
        scope.launch {
            val statuses = withContext(Dispatchers.IO) { refreshOmniToolsLine(this@MainActivity) }
            if (!isFinishing && !isDestroyed) omniToolsStatus.text = statuses
        }
    }

    // ---- Omni work --------------------------------------------------------

    private fun startOmniWork() {
        val goal = omniWorkField.text.toString().trim()
        // The goal is trimmed first, so a field holding only spaces counts as empty and no
        // planning starts.
        if (goal.isEmpty()) {
            toast("Type the task first")
            return
        }
        toast("Planning the work…")
        scope.launch {
            val session = withContext(Dispatchers.IO) { mesh.omniWork.start(goal) }
            refreshOmniWork()
            if (!isFinishing && !isDestroyed) {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Work session")
                    .setMessage(session.take(20000))
                    .setPositiveButton("Close", null).show()
            }
        }
    }

    private fun continueOmniWork() {
        toast("Continuing…")
        scope.launch {
            val summary = withContext(Dispatchers.IO) { ContinueOmniWorkResult(this@MainActivity)() }
            refreshOmniWork()
            if (!isFinishing && !isDestroyed) {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Work · continue")
                    .setMessage((summary + "\n\n" + mesh.omniWork.status()).take(20000))
                    .setPositiveButton("Close", null).show()
            }
        }
    }

    private fun stopOmniWork() {
        // Runs directly on the main thread with no coroutine, so the status shown right after it
        // already reflects the stop.
        mesh.omniWork.stop()
        refreshOmniWork()
        toast("Work stopped")
    }

    private fun toggleOmniWorkAuto() {
        mesh.omniWork.autoContinue = !mesh.omniWork.autoContinue
        refreshOmniWork()
        toast("Auto-continue ${if (mesh.omniWork.autoContinue) "on" else "off"}")
    }

    private fun refreshOmniWork() {
        // Only the status view is checked. The auto button is assumed to be built together with
        // it.
        if (!::omniWorkStatus.isInitialized) return
        omniWorkStatus.text = mesh.omniWork.status()
        omniWorkAutoButton.text = "Auto: ${if (mesh.omniWork.autoContinue) "on" else "off"}"
    }

    // ---- Buddy Studio -----------------------------------------------------

    private fun refreshStudio() {
        studioStatus.text = mesh.studio.status()
        // Only blank fields are filled from the store, so text the user typed survives later
        // refreshes.
        if (studioPathField.text.isNullOrBlank()) {
            studioPathField.setText(mesh.studio.store.projectPath)
        }
        if (studioBuildField.text.isNullOrBlank()) {
            studioBuildField.setText(mesh.studio.store.testCommand)
        }
        val granted = mesh.studio.store.levels()
        // All toggles are rebuilt on every refresh. For example, seven levels would give rows of
        // three, three and one.
        studioLevelsContainer.removeAllViews()
        // Lay the level toggles out in rows of three
        DevLevel.values().toList().chunked(3).forEach { chunk ->
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            chunk.forEach { level ->
                val isGranted = level in granted
                row.addView(actionButton(
                    "${level.label} ${if (isGranted) "on" else "off"}"
                ) {
                    // `isGranted` was captured when the button was built. The click sets the
                    // opposite value, and then refreshStudio rebuilds every button so the captured
                    // values match the store again.
                    mesh.studio.grant(level, !isGranted)
                    refreshStudio()
                })
            }
            studioLevelsContainer.addView(row)
        }
    }

    private fun runStudioAction(action: String, request: String = "", path: String = "") {
        toast("Buddy Studio: $action…")
        scope.launch {
            // Note the argument order: studioActionTask takes the path before the request, while this
            // method takes the request first.
            val report = withContext(Dispatchers.IO) { studioActionTask(this@MainActivity, action, path, request) }
            refreshStudio()
            if (!isFinishing && !isDestroyed) {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Buddy Studio · $action")
                    .setMessage(report.take(20000))
                    .setPositiveButton("Close", null).show()
            }
        }
    }

    /*
     * Builds the universal-AI part of the main screen and the confirmation dialogs for studio actions,
     * all backed by the shared mesh. refreshUniversal redraws the connection list from mesh.universal
     * each time it is called. The discover and connect actions do their mesh work on the IO
     * dispatcher, then return to the main thread to redraw the list and show the resulting text in a
     * dialog. The lateinit fields mesh, universalContainer and universalStatus must be assigned before
     * any of these methods run, or access throws.
     */
    /**
     * Shows the stored pending plan, or a fallback explanation when pendingPlan() returns null.
     * Nothing runs unless the user taps Implement, which passes the original request to
     * runStudioAction("apply", …).
     */
    private fun confirmStudioApply(request: String) {
        val plan = mesh.studio.store.pendingPlan()
        val message = buildString {
            append(plan?.render() ?: "No plan is stored yet, so Buddy plans first. File contents are produced one file at a time, originals are backed up, and the build runs afterwards.")
            append("\n\nThis edits the project source in Termux and runs its build.")
        }
        // The message is capped at 5000 characters so a long rendered plan stays within the
        // dialog.
        AlertDialog.Builder(this)
            .setTitle("Implement this change?")
            .setMessage(message.take(5000))
            .setPositiveButton("Implement") { _, _ -> runStudioAction("apply", request) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Only the Export button starts the "deploy" action; Cancel just dismisses the dialog.
     */
    private fun confirmStudioDeploy() {
        AlertDialog.Builder(this)
            .setTitle("Export the built APK?")
            .setMessage("Copies app-debug.apk to Downloads in Termux shared storage. Buddy never installs or publishes anything by itself.")
            .setPositiveButton("Export") { _, _ -> runStudioAction("deploy") }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Clears the container first, so repeated calls replace rows instead of adding duplicates.
     * Candidates whose id already belongs to a connection are dropped. For example, connections
     * {a} and candidates {a, b} leave pending = [b].
     */
    fun refreshUniversal() {
        universalStatus.text = mesh.universal.statusLine()
        universalContainer.removeAllViews()
        val connections = mesh.universal.connections()
        val connectedIds = connections.map { it.target.id }.toSet()
        val pending = mesh.universal.candidates().filterNot { it.id in connectedIds }

        if (connections.isEmpty()) {
            universalContainer.addView(subtitle("Nothing connected yet. Tap Discover; the network scan is opt-in."))
        }
        for (connection in connections) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = Ui.rounded(surfaceAlt, Ui.dp(this@MainActivity, 10))
                setPadding(Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 7), Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 7))
            }
            row.addView(title(connection.target.label + " · " + connection.level.label, 12.5f, textPrimary))
            row.addView(subtitle(connection.target.capabilityLine() + " · " + connection.healthLine()))
            // The last error is shown only when it is non-blank, cut to 180 characters.
            if (connection.lastError.isNotBlank()) row.addView(subtitle(connection.lastError.take(180)))
            val buttons = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            buttons.addView(actionButton("Test") { runUniversalTest(connection.target.id) })
            // Ask is offered only when canAsk() is true; Test, Handoff and Disconnect always
            // appear.
            if (connection.canAsk()) buttons.addView(actionButton("Ask") { showUniversalAsk(connection.target.id) })
            buttons.addView(actionButton("Handoff") { showUniversalHandoff(connection.target.id) })
            buttons.addView(actionButton("Disconnect") { confirmUniversalDisconnect(connection.target.id) })
            row.addView(buttons)
            universalContainer.addView(row, universalRowParams())
        }

        if (pending.isNotEmpty()) {
            universalContainer.addView(subtitle("Discovered — not connected (${pending.size}):"))
            // At most 8 pending rows are drawn. With 12 pending, 8 rows appear and then a "Show
            // all 12" button.
            for (target in pending.take(8)) {
                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    background = Ui.rounded(surfaceAlt, Ui.dp(this@MainActivity, 10))
                    setPadding(Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 7), Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 7))
                }
                row.addView(title(target.label + " · " + target.level.label, 12.5f, textPrimary))
                row.addView(subtitle(target.detail.take(200)))
                // Launch-only targets get Open, which goes to the handoff flow, because a connect
                // probe would not connect them.
                if (target.level == IntegrationLevel.LAUNCH_ONLY) {
                    row.addView(actionButton("Open") { showUniversalHandoff(target.id) })
                } else {
                    row.addView(actionButton("Connect") { runUniversalConnect(target.id) })
                }
                universalContainer.addView(row, universalRowParams())
            }
            if (pending.size > 8) universalContainer.addView(actionButton("Show all ${pending.size}") { showUniversalTargetsDialog() })
        }
    }

    /**
     * Full-width rows sized to their content, with a 5dp top margin between them.
     */
    private fun universalRowParams(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = Ui.dp(this@MainActivity, 5)
        }

    private fun runUniversalDiscover(discoveryScope: String) {
        toast(if (discoveryScope == "network") "Scanning the local network…" else "Discovering AI systems…")
        scope.launch {
            // The dialog shows statusLine() as read after discovery, not the value returned by the
            // discovery call.
            val result = withContext(Dispatchers.IO) {
                with(mesh.universal) {
                    discover(discoveryScope)
                    statusLine()
                }
            }
            refreshUniversal()
            // The dialog is skipped if the activity closed while the work was running, because it
            // would have no live window to attach to.
            if (!isFinishing && !isDestroyed) {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Universal AI discovery")
                    .setMessage(result.take(6000))
                    .setPositiveButton("Close", null)
                    .show()
            }
        }
    }

    private fun runUniversalConnect(id: String) {
        toast("Running a live probe…")
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                // The probe text comes first, so the title below is chosen from its prefix. "OK"
                // gives Connected, "LAUNCH-ONLY" gives Launch-only app, and anything else gives
                // Not connected.
                with(mesh.universal) { connect(id) + "\n\n" + statusLine() }
            }
            refreshUniversal()
            if (!isFinishing && !isDestroyed) {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle(
                        when {
                            result.startsWith("OK") -> "Connected"
                            result.startsWith("LAUNCH-ONLY") -> "Launch-only app"
                            else -> "Not connected"
                        },
                    )
                    .setMessage(result.take(4000))
                    .setPositiveButton("Close", null)
                    .show()
            }
        }
    }

    /*
     * Builds the dialogs through which the user discovers, adds, tests, queries, hands off to and
     * disconnects AI systems held by the mesh's universal registry, and lists the AI connectors from
     * the catalog. Blocking registry calls such as test, ask, osReport and addEndpoint run on the IO
     * dispatcher, and their results come back to the main thread for toasts and dialogs. After each
     * wait, the code checks whether the activity is finishing or destroyed before it opens a result
     * dialog. Every method reads mesh, so mesh must be assigned before any of them is called.
     */
    private fun runUniversalTest(id: String) {
        toast("Testing…")
        scope.launch {
            val report = withContext(Dispatchers.IO) { mesh.universal.test(id) }
            refreshUniversal()
            // The test can outlast the activity, and showing a dialog on a finishing or destroyed
            // activity has no valid window to attach to, so the result is dropped in that case.
            if (isFinishing || isDestroyed) return@launch
            // The report is cut to its first 3000 characters so a long probe log still fits in a
            // dialog.
            AlertDialog.Builder(this@MainActivity)
                .setTitle("Connection test")
                .setMessage(report.take(3000))
                .setPositiveButton("Close", null)
                .show()
        }
    }

    private fun showUniversalAsk(id: String) {
        val prompt = input("Request for this system", "")
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(this@MainActivity, 18), Ui.dp(this@MainActivity, 4), Ui.dp(this@MainActivity, 18), 0)
            addView(prompt)
        }
        AlertDialog.Builder(this)
            .setTitle("Ask this system")
            .setMessage("The reply returns as untrusted model output.")
            .setView(box)
            .setPositiveButton("Ask") { _, _ ->
                val text = prompt.text.toString().trim()
                // Text is trimmed first, so a request of only spaces counts as empty; the button
                // still closes the dialog, so the user must reopen it.
                if (text.isEmpty()) {
                    toast("Enter a request first.")
                    return@setPositiveButton
                }
                toast("Asking…")
                scope.launch {
                    // The text is captured before launch, so later edits cannot change what is
                    // sent.
                    val reply = withContext(Dispatchers.IO) { mesh.universal.ask(id, text) }
                    if (isFinishing || isDestroyed) return@launch
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("Reply")
                        .setMessage(reply.take(3000))
                        .setPositiveButton("Close", null)
                        .show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showUniversalHandoff(id: String) {
        val text = input("Text to hand over (optional)", "")
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(this@MainActivity, 18), Ui.dp(this@MainActivity, 4), Ui.dp(this@MainActivity, 18), 0)
            addView(text)
            addView(subtitle("Buddy opens the system and copies the text to the clipboard. The system's own session answers; Buddy does not claim to read it."))
        }
        AlertDialog.Builder(this)
            .setTitle("Hand off")
            .setView(box)
            .setPositiveButton("Open") { _, _ ->
                scope.launch {
                    // Unlike the other registry calls, this one stays on the main dispatcher.
                    val message = mesh.universal.handoff(id, text.text.toString())
                    toast(message.take(200))
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun confirmUniversalDisconnect(id: String) {
        AlertDialog.Builder(this)
            .setTitle("Disconnect this system?")
            .setMessage("Removes the connection and deletes any stored token. The discovered entry, the app and the website are untouched.")
            .setPositiveButton("Disconnect") { _, _ ->
                toast(mesh.universal.disconnect(id).take(200))
                // The list is refreshed right after the synchronous disconnect so the removed
                // entry drops out immediately.
                refreshUniversal()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showUniversalTargetsDialog() {
        // Connected ids go into a set so each candidate is checked in constant time; for
        // candidates a, b and c with b connected, offer is a and c.
        val connected = mesh.universal.connections().map { it.target.id }.toSet()
        val offer = mesh.universal.candidates().filterNot { it.id in connected }
        if (offer.isEmpty()) {
            toast("Nothing left to connect.")
            return
        }
        // Labels are index-aligned with offer, so the chosen position maps straight back to the
        // candidate id.
        val labels = offer.map { "${it.label} · ${it.level.label}" }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("Discovered systems")
            .setItems(labels) { _, which -> runUniversalConnect(offer[which].id) }
            .setNegativeButton("Close", null)
            .show()
    }

    private fun showUniversalOsDialog() {
        scope.launch {
            // The OS report gets a larger 9000 character cap than the other replies.
            val report = withContext(Dispatchers.IO) { mesh.universal.osReport() }
            if (isFinishing || isDestroyed) return@launch
            AlertDialog.Builder(this@MainActivity)
                .setTitle("AI operating environments")
                .setMessage(report.take(9000))
                .setPositiveButton("Close", null)
                .show()
        }
    }

    private fun showAddUniversalDialog() {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(this@MainActivity, 18), Ui.dp(this@MainActivity, 4), Ui.dp(this@MainActivity, 18), 0)
        }
        // kinds and kindIds are parallel lists: the spinner's index picks the id, so choosing
        // position 2 sets chosenKind to "mcp".
        val kinds = listOf("OpenAI-compatible", "Ollama", "MCP over HTTP", "Termux command")
        val kindIds = listOf("openai", "ollama", "mcp", "termux")
        // The default "openai" matches the spinner's initial index 0, so an untouched spinner
        // still gives a consistent kind.
        var chosenKind = "openai"
        box.addView(spinner("Connection kind", kinds, 0) { chosenKind = kindIds[it] })
        val label = input("Name (optional)", "")
        val endpoint = input("URL, e.g. http://192.168.1.20:1234", "")
        val modelId = input("Model id (optional)", "")
        val command = input("Termux command, e.g. ollama run llama3.2", "")
        // Masked text input so the token is not shown on screen
        val token = input("Bearer token (optional, stored encrypted)", "").apply {
            // Combining the text class with the password variation masks the characters as they
            // are typed.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        box.addView(label)
        box.addView(endpoint)
        box.addView(modelId)
        box.addView(command)
        box.addView(token)
        box.addView(subtitle("Adding runs a live probe. A wrong URL or command is reported as a failure, never as a connection."))
        AlertDialog.Builder(this)
            .setTitle("Add an AI system")
            .setView(ScrollView(this).apply { addView(box) })
            .setPositiveButton("Add and test") { _, _ ->
                toast("Testing the endpoint…")
                scope.launch {
                    val result = withContext(Dispatchers.IO) {
                        // Arguments are passed by position in the order endpoint, kind, label,
                        // model id, command and token, and every field is trimmed, so empty
                        // optional fields arrive as empty strings.
                        mesh.universal.addEndpoint(
                            endpoint.text.toString().trim(),
                            chosenKind,
                            label.text.toString().trim(),
                            modelId.text.toString().trim(),
                            command.text.toString().trim(),
                            token.text.toString().trim()
                        )
                    }
                    toast(result.take(200))
                    // The refresh runs even when the add reports a failure, which keeps the list
                    // in step with whatever the registry now holds.
                    refreshUniversal()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showConnectAiDialog() {
        val connectors = ConnectorCatalog.all
        val labels = connectors.map { connector ->
            val linked = mesh.aiConnectors.connected(connector.id)
            val status = if (linked == null) {
                "not connected"
            } else {
                // The whole if expression is the right operand of the concatenation, so 1 gives "1
                // model" and 3 gives "3 models".
                val count = mesh.aiConnectors.models(linked.id).size
                "connected · $count model" + if (count == 1) "" else "s"
            }
            "${connector.label} (${connector.vendor}) · $status"
        }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("Connect AI")
            .setItems(labels) { _, which -> showConnectorDialog(connectors[which]) }
            .setNegativeButton("Close", null)
            .show()
    }

    /*
     * Drives the AI-connector dialogs of the activity: a settings dialog per connector spec, a picker
     * for which discovered models get their own tool, a connect or refresh runner and a disconnect
     * confirmation. Each one reads and writes state only through mesh.aiConnectors, and calls
     * refreshAiNetwork after every change so the rest of the screen shows the new state. Connecting
     * and refreshing run on Dispatchers.IO inside the activity's main-thread scope, and their result
     * dialog appears only while the activity is still alive. mesh is lateinit, so it must be assigned
     * before any of these dialogs open.
     */
    private fun showConnectorDialog(spec: ConnectorSpec) {
        // A non-null existing connector switches the dialog to managed mode: fields are prefilled
        // from stored values, and Refresh and Disconnect replace Connect.
        val existing = mesh.aiConnectors.connected(spec.id)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(this@MainActivity, 20), Ui.dp(this@MainActivity, 8), Ui.dp(this@MainActivity, 20), 0)
        }
        root.addView(subtitle(spec.note))
        if (spec.kind.needsKey) root.addView(
            subtitle(
                "Authorization is an API key you create in your ${spec.vendor} account. " +
                    "Buddy cannot offer a provider sign-in button: OpenAI, Anthropic and xAI do " +
                    "not issue OAuth clients to third-party apps. Installing the app or having a " +
                    "subscription is not API access.",
            )
        )
        if (spec.keysUrl.isNotBlank()) {
            root.addView(actionButton("Get an API key") { openExternal(spec.keysUrl) })
        }
        // The key field is built even when the kind needs no key, so the Connect handler can
        // always read it; when it is not added to the layout its text stays empty and "" is
        // passed.
        val keyInput: EditText = input(spec.keyHint, "").apply {
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_PASSWORD
            if (existing != null) hint = "Leave blank to keep the stored key"
        }
        // Stored values win over spec defaults, so reopening a connector shows what it was saved
        // with.
        val baseUrlInput = input("Endpoint URL", existing?.baseUrl ?: spec.baseUrl)
        val modelInput = input("Preferred model", existing?.model ?: spec.defaultModel)
        if (spec.kind.needsKey) root.addView(keyInput)
        root.addView(baseUrlInput)
        root.addView(modelInput)
        if (existing != null) {
            val discovered = mesh.aiConnectors.models(existing.id)
            if (discovered.isNotEmpty()) {
                // With 10 discovered models and 3 exposed, the note reads "3 of 10".
                val exposedCount = mesh.aiConnectors.exposedModels(existing.id).size
                root.addView(
                    subtitle(
                        "$exposedCount of ${discovered.size} discovered model(s) have their own " +
                            "tool. Every model stays callable through ai_call.",
                    )
                )
                root.addView(actionButton("Choose exposed models") {
                    showModelExposureDialog(spec, existing.id, discovered)
                })
            }
        }
        val builder = AlertDialog.Builder(this)
            .setTitle(spec.label)
            .setView(root)
        if (existing == null) {
            builder.setPositiveButton("Connect") { _, _ ->
                runConnector(spec, keyInput.text.toString().trim(),
                    baseUrlInput.text.toString().trim(), modelInput.text.toString().trim(), false)
            }
            builder.setNegativeButton("Cancel", null)
        } else {
            // Refresh passes empty strings, and runConnector ignores them because refreshOnly
            // sends only spec.id to refresh; edits typed into the fields are not submitted in this
            // mode.
            builder.setPositiveButton("Refresh models") { _, _ ->
                runConnector(spec, "", "", "", true)
            }
            builder.setNeutralButton("Disconnect") { _, _ -> confirmDisconnect(spec) }
            builder.setNegativeButton("Close", null)
        }
        builder.show()
    }

    /**
     * Chooses which discovered models get their own tool.
     */
    private fun showModelExposureDialog(spec: ConnectorSpec, connectorId: String, available: List<String>) {
        val exposed = mesh.aiConnectors.exposedModels(connectorId).toSet()
        // picked is indexed like available, and the listener updates it in place, so Save reads
        // the final ticks.
        val picked = BooleanArray(available.size) { available[it] in exposed }
        AlertDialog.Builder(this)
            .setTitle("${spec.label} model tools")
            .setMultiChoiceItems(available.toTypedArray(), picked) { _, which, isChecked ->
                picked[which] = isChecked
            }
            .setPositiveButton("Save") { _, _ ->
                val chosen = available.filterIndexed { index, _ -> picked[index] }
                // An empty choice is rejected and nothing is stored. Choosing every model resets
                // exposure instead of saving the full list: 4 of 4 calls resetExposure, 2 of 4
                // calls setExposure with those 2.
                if (chosen.isEmpty()) {
                    toast("Keep at least one model exposed.")
                } else if (chosen.size == available.size) {
                    mesh.aiConnectors.resetExposure(connectorId)
                    toast("Exposing all ${available.size} model(s)")
                } else {
                    mesh.aiConnectors.setExposure(connectorId, chosen)
                    toast("Exposing ${chosen.size} of ${available.size} model(s)")
                }
                refreshAiNetwork()
            }
            .setNeutralButton("Expose all") { _, _ ->
                mesh.aiConnectors.resetExposure(connectorId)
                refreshAiNetwork()
                toast("Exposing all ${available.size} model(s)")
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun runConnector(spec: ConnectorSpec, key: String, baseUrl: String, model: String, refreshOnly: Boolean) {
        toast(if (refreshOnly) "Refreshing ${spec.label}…" else "Connecting ${spec.label}…")
        scope.launch {
            // Only the connector call leaves the main thread; result supplies ok and message for
            // the dialog below.
            val result = withContext(Dispatchers.IO) {
                if (refreshOnly) mesh.aiConnectors.refresh(spec.id)
                else mesh.aiConnectors.connect(spec, key, baseUrl, model)
            }
            refreshAiNetwork()
            // The coroutine can resume after the user has left the screen, and showing a dialog on
            // a finishing or destroyed activity can fail, so the report is skipped then. The
            // message is capped at 2500 characters.
            if (!isFinishing && !isDestroyed) {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle(if (result.ok) "${spec.label} connected" else "${spec.label} connection failed")
                    .setMessage(result.message.take(2500))
                    .setPositiveButton("Close", null)
                    .show()
            }
        }
    }

    private fun confirmDisconnect(spec: ConnectorSpec) {
        AlertDialog.Builder(this)
            .setTitle("Disconnect ${spec.label}?")
            .setMessage(
                "This deletes the stored API key and the discovered model list. The installed " +
                    "app and your provider account are untouched.",
            )
            .setPositiveButton("Disconnect") { _, _ ->
                val removed = mesh.aiConnectors.disconnect(spec.id)
                // The network view is refreshed whether or not anything was removed, and removed
                // only picks the toast text.
                refreshAiNetwork()
                toast(if (removed) "Disconnected ${spec.label}" else "Nothing to disconnect")
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun openExternal(url: String) {
        // runCatching absorbs the failure thrown when no installed app handles the view intent,
        // and turns it into a toast.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure { toast("No app can open that link.") }
    }

    /*
     * Shows the state of the app's capability mesh and lets the user act on it: workspace grants,
     * audited security actions, and start and stop controls for the overlay service. Each refresh
     * method reads fresh data from the mesh and rebuilds its section's views from scratch. Button
     * callbacks change the store first and then call the refresh again, so the screen always reflects
     * the store. The lateinit mesh and container fields must be assigned before any refresh runs. Slow
     * work runs on the IO dispatcher and returns to the main-thread scope to touch views.
     */
    // ---- Business workspace ------------------------------------------------

    private fun refreshWorkspace() {
        val snapshot = mesh.capabilities.all()
        // Counts both CONNECTED and AVAILABLE as reachable, so the statuses CONNECTED, AVAILABLE
        // and NEEDS_SETUP give 2.
        val connected = snapshot.count { it.status == ConnectionStatus.CONNECTED || it.status == ConnectionStatus.AVAILABLE }
        val grants = mesh.workspaceStore.grants()
        // The ledger figure is the size of the list that ledger(300) returns, not a separate
        // total.
        workspaceStatus.text = "$connected reachable · ${grants.count { it.enabled }} grant(s) · ${mesh.workspaceStore.ledger(300).size} ledger entries"

        // Every refresh rebuilds the list, so old rows must go first or they would be duplicated.
        workspaceContainer.removeAllViews()

        if (grants.isEmpty()) {
            workspaceContainer.addView(
                subtitle("No resources connected yet. Connect a folder to read and write your business documents; grants can be revoked at any time."),
            )
        }
        grants.forEach { grant ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = Ui.rounded(surfaceAlt, Ui.dp(this@MainActivity, 10))
                setPadding(
                    Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 7),
                    Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 7),
                )
            }
            // Shows the " · disabled" suffix only for disabled grants.
            row.addView(title("${grant.capabilityId} · ${grant.level.label}${if (grant.enabled) "" else " · disabled"}", 12.5f, textPrimary))
            // Falls back to the scope when the label is blank, and cuts the text to 120
            // characters.
            row.addView(subtitle((grant.label.ifBlank { grant.scope }).take(120)))
            val controls = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            controls.addView(
                actionButton(if (grant.enabled) "Disable" else "Enable") {
                    // The callback holds the grant as it was at this render, so the view is
                    // rebuilt to pick up the new state and flip the button text.
                    mesh.workspaceStore.setEnabled(grant.id, !grant.enabled)
                    refreshWorkspace()
                },
            )
            controls.addView(
                actionButton("Revoke") {
                    mesh.workspaceStore.revoke(grant.id)
                    refreshWorkspace()
                    toast("Access revoked")
                },
            )
            row.addView(controls)
            workspaceContainer.addView(
                row,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = Ui.dp(this@MainActivity, 5) },
            )
        }

        // Names at most four capabilities that need setup, separated by commas.
        val waiting = snapshot.filter { it.status == ConnectionStatus.NEEDS_SETUP }
        if (waiting.isNotEmpty()) {
            workspaceContainer.addView(
                subtitle("Needs setup: ${waiting.take(4).joinToString(", ") { it.id }}"),
            )
        }

        // A separate, smaller ledger call supplies only the newest few entries for display.
        val recent = mesh.workspaceStore.ledger(4)
        if (recent.isNotEmpty()) {
            workspaceContainer.addView(subtitle("Recent actions:"))
            recent.forEach { entry ->
                workspaceContainer.addView(subtitle("${entry.capabilityId} ${entry.operation} · ${entry.decision} · ${entry.result.take(80)}"))
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun pickWorkspaceFolder() {
        // Asks for read, write and persistable URI permission on the chosen tree.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION
                    or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
            )
        }
        // startActivityForResult throws ActivityNotFoundException when no app handles the intent,
        // and that failure is turned into a toast.
        runCatching { startActivityForResult(intent, REQ_WORKSPACE_TREE) }
            .onFailure { toast("No document picker is available on this device") }
    }

    /** Builds a business snapshot report off the main thread and shows it in a dialog. */
    private fun runBusinessSnapshot() {
        // Uses the first active goal's outcome, or a default phrase when there is none.
        val goal = mesh.goals.active().firstOrNull()?.outcome ?: "operate the business"
        toast("Reading the authorized workspace…")
        scope.launch {
            // The report is built on the IO dispatcher, and the coroutine resumes on the main
            // thread with the result.
            val report = withContext(Dispatchers.IO) { businessSnapshotReport(this@MainActivity, goal) }
            refreshWorkspace()
            // The activity may have finished while the report ran, and showing a dialog on a
            // finished activity fails.
            if (isFinishing || isDestroyed) return@launch
            AlertDialog.Builder(this@MainActivity)
                .setTitle("Business snapshot — ${report.outcome.label}")
                .setMessage(report.render().take(6000))
                .setPositiveButton("Close", null)
                .show()
        }
    }

    // ---- Security ----------------------------------------------------------

    private fun refreshSecurity() {
        securityContainer.removeAllViews()
        val pending = mesh.security.approvals.pendingCount()
        securityContainer.addView(
            subtitle(
                if (pending > 0) "$pending action(s) waiting for your approval."
                else "No pending approvals. Every tool call is recorded below.",
            ),
        )
        // Shows only the latest eight records, or a placeholder message when there are none.
        val records = mesh.security.audit.latest(8)
        if (records.isEmpty()) {
            securityContainer.addView(subtitle("No audited actions yet."))
            return
        }
        // Day, short month name and 24-hour time in the device locale.
        val timeFormat = SimpleDateFormat("d MMM HH:mm", Locale.getDefault())
        records.forEach { record ->
            securityContainer.addView(
                subtitle(
                    "${timeFormat.format(Date(record.at))} · ${toolLabel(record)} · " +
                        "${record.decision}${if (record.outcome.isNotBlank()) " · ${record.outcome.take(70)}" else ""}",
                ),
            )
        }
    }

    /**
     * A blank target yields the action alone; otherwise the action is followed by the first 60
     * characters of the target.
     */
    private fun toolLabel(record: AuditRecord): String =
        if (record.target.isBlank()) record.action else "${record.action} ${record.target.take(60)}"

    // ---- Runtime ------------------------------------------------------------

    private fun toggleService() {
        // Acts as a toggle: a running service is stopped, and control returns before the start
        // path.
        if (BuddyOverlayService.isRunning()) {
            BuddyOverlayService.stop(this)
            refreshRuntime()
            return
        }
        // The overlay permission must be granted before starting; refreshAccess updates the
        // permission section.
        if (!Settings.canDrawOverlays(this)) {
            toast("Grant the overlay permission first.")
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            refreshAccess()
            return
        }
        BuddyOverlayService.start(this)
        scope.launch {
            // Waits 600 ms so the start has time to take effect before the runtime section is
            // redrawn.
            delay(600)
            refreshRuntime()
        }
    }

    private fun openPanel() {
        if (!BuddyOverlayService.isRunning()) {
            toast("Start the buddy first.")
            return
        }
        BuddyOverlayService.togglePanel(this)
    }

    private fun openRadial() {
        if (!BuddyOverlayService.isRunning()) {
            toast("Start the buddy first.")
            return
        }
        // Sends an explicit intent carrying the SHOW_RADIAL action to the running service.
        startService(Intent(this, BuddyOverlayService::class.java).setAction("com.evsatra.buddy.action.SHOW_RADIAL"))
    }

    /*
     * Serves as the settings screen for model endpoints, the remote runtime, buddy customization and
     * extra AI providers. All of it works through the shared prefs and mesh objects. Network checks
     * and provider saves run on Dispatchers.IO inside scope, then update the status TextViews on the
     * main thread in accent, danger or textDim colors. The test actions always save first, so they
     * exercise exactly what is in the fields.
     */
    private fun saveAiConfig() {
        // Blank fields fall back to defaults: a model field of "  " trims to "" and becomes
        // AiConfig.DEFAULTS.model. Temperature and maxToolRounds are carried over from the stored
        // config because this screen has no fields for them.
        val config = AiConfig(
            baseUrl = baseUrlField.text.toString().trim().ifBlank { AiConfig.DEFAULTS.baseUrl },
            model = modelField.text.toString().trim().ifBlank { AiConfig.DEFAULTS.model },
            apiKey = apiKeyField.text.toString().trim(),
            temperature = prefs.aiConfig.temperature,
            maxToolRounds = prefs.aiConfig.maxToolRounds,
        )
        // Prefs get a copy with an empty apiKey, so only the config passed to syncLegacy carries
        // the key.
        prefs.aiConfig = config.copy(apiKey = "")
        // Keep the multi-provider store in sync for the endpoint you just configured.
        mesh.providers.syncLegacy(config)
        aiStatus.setTextColor(accent)
        aiStatus.text = "Saved. Default endpoint: ${config.chatCompletionsUrl()}"
        // The lists are refreshed after the sync so they show the endpoint just saved.
        refreshProviders()
        refreshRouting()
        refreshCapabilities()
        toast("Model settings saved")
    }

    private fun testAiConfig() {
        // Saving first lets the router pick from the values just entered.
        saveAiConfig()
        // When default() returns null, the error is shown and no request is launched.
        val adapter = mesh.router.default()
        if (adapter == null) {
            aiStatus.setTextColor(danger)
            aiStatus.text = "No usable provider is configured."
            return
        }
        aiStatus.setTextColor(textDim)
        aiStatus.text = "Testing ${adapter.provider.model}…"
        scope.launch {
            // The request runs on the IO dispatcher, and the when branches run back on the main
            // thread.
            when (val result = withContext(Dispatchers.IO) { adapter.complete("Connectivity check. Reply with exactly: OK", listOf(ChatMessage("user", "ping")), emptyList()) }) {
                is AiResult.Success -> {
                    aiStatus.setTextColor(accent)
                    // Null content becomes an empty string, and the reply is trimmed and cut to 80
                    // characters.
                    aiStatus.text = "Connected. Model replied: " +
                        result.message.content.orEmpty().trim().take(80)
                }
                is AiResult.Failure -> {
                    aiStatus.setTextColor(danger)
                    aiStatus.text = result.message
                }
            }
        }
    }

    private fun saveRuntime() {
        // Both values are stored exactly as typed, without trimming.
        mesh.remote.baseUrl = runtimeUrlField.text.toString()
        mesh.remote.token = runtimeTokenField.text.toString()
        runtimeStatus.setTextColor(accent)
        runtimeStatus.text = "Saved. Runtime: ${mesh.remote.baseUrl.ifBlank { "none" }}"
    }

    private fun testRuntime() {
        saveRuntime()
        // This runs after saveRuntime, so isConfigured reflects the current fields.
        if (!mesh.remote.isConfigured) {
            runtimeStatus.setTextColor(danger); runtimeStatus.text = "Enter a runtime URL first."; return
        }
        runtimeStatus.setTextColor(textDim); runtimeStatus.text = "Checking ${mesh.remote.baseUrl}…"
        scope.launch {
            val r = withContext(Dispatchers.IO) { mesh.remote.health() }
            // The color is chosen only by whether the returned text starts with "OK".
            runtimeStatus.setTextColor(if (r.startsWith("OK")) accent else danger)
            runtimeStatus.text = r
        }
    }

    private fun updateCustomization(transform: (BuddyCustomization) -> BuddyCustomization) {
        // Sanitize the values before they are stored.
        val updated = transform(prefs.customization).withSanitizedValues()
        prefs.customization = updated
        // Ask the running overlay to refresh.
        if (BuddyOverlayService.isRunning()) {
            runCatching {
                startService(Intent(this, BuddyOverlayService::class.java).setAction("com.evsatra.buddy.action.REFRESH"))
            }
        }
    }

    private fun showAddProviderDialog() {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(Ui.dp(this@MainActivity, 20), Ui.dp(this@MainActivity, 8), Ui.dp(this@MainActivity, 20), 0) }
        val name = input("Name, e.g. Work GPT", "")
        // This var is captured by both the spinner callback and the Save lambda, so Save uses
        // whichever kind is selected when it is clicked.
        var kind = ProviderKind.OPENAI_COMPATIBLE
        val base = input("Base URL", kind.defaultBaseUrl)
        val model = input("Model", kind.defaultModel)
        // The password variation masks the key as it is typed.
        val key = input("API key", ""); key.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        val vision = input("Vision model (optional)", "")
        // The old kind is kept before reassigning so the fields are compared against its defaults.
        // A base URL still equal to the old default is replaced by the new kind's default, while
        // an edited URL stays.
        val kindSpinner = spinner("Provider type", ProviderKind.values().map { it.label }, 0) { i ->
            val previous = kind; kind = ProviderKind.values()[i]
            // Only update base/model if they still hold the old default (user hasn't edited them).
            if (base.text.toString() == previous.defaultBaseUrl || base.text.isNullOrBlank()) base.setText(kind.defaultBaseUrl)
            if (model.text.toString() == previous.defaultModel || model.text.isNullOrBlank()) model.setText(kind.defaultModel)
        }
        box.addView(name); box.addView(kindSpinner); box.addView(base); box.addView(model); box.addView(key); box.addView(vision)
        AlertDialog.Builder(this).setTitle("Add provider").setView(box)
            .setPositiveButton("Save") { _, _ ->
                scope.launch {
                    // save runs off the main thread, and whether it succeeded picks the toast
                    // text.
                    val ok = withContext(Dispatchers.IO) {
                        runCatching { mesh.providers.save(ProviderConfig(
                            kind = kind, name = name.text.toString(), baseUrl = base.text.toString(),
                            model = model.text.toString().ifBlank { kind.defaultModel },
                            visionModel = vision.text.toString(),
                            apiKey = key.text.toString(),
                        )) }.isSuccess
                    }
                    refreshProviders(); refreshRouting(); refreshCapabilities()
                    toast(if (ok) "Provider added." else "Could not save provider.")
                }
            }
            .setNegativeButton("Cancel", null).show()
    }

    /*
     * Builds the dialogs that turn typed form input into provider configs, scheduled autopilot jobs
     * and skills, and stores each one through the mesh or the skill store. Each save handler trims the
     * fields, stops with a toast when a required field is empty, fills blank or unparsable fields with
     * defaults, and then calls the refresh methods for the lists the new item affects. Choices made in
     * spinners and toggles are held in local variables that the save handler reads when it runs. Small
     * view helpers style labels and cards from a fixed palette. The mesh and skill store are lateinit,
     * so they must be assigned before any save handler runs.
     */
    /**
     * The kind comes in as a mutable reference, so the handler uses the kind selected when Save is
     * pressed, not the one selected when the form was built.
     */
    private fun saveNewProvider(
        modelField: EditText,
        activity: MainActivity,
        nameField: EditText,
        kind: Ref.ObjectRef<ProviderKind>,
        baseUrlField: EditText,
        keyField: EditText,
        visionField: EditText,
    ) {
        val model = modelField.text.toString().trim()
        // The model is the only required field; when it is empty, a toast is shown and nothing is
        // saved.
        if (model.isEmpty()) return activity.toast("A model name is required")
        // A blank name falls back to the kind's label and a blank base URL to the kind's default
        // URL. The API key and vision model are kept as typed, even when empty.
        val provider = ProviderConfig(
            name = nameField.text.toString().trim().ifBlank { kind.element.label },
            kind = kind.element,
            baseUrl = baseUrlField.text.toString().trim().ifBlank { kind.element.defaultBaseUrl },
            model = model,
            apiKey = keyField.text.toString().trim(),
            visionModel = visionField.text.toString().trim(),
        )
        activity.mesh.providers.save(provider)
        // Only the first provider saved while no default exists becomes the default; later saves
        // leave the default unchanged.
        if (activity.mesh.providers.defaultId().isBlank()) {
            activity.mesh.providers.setDefault(provider.id)
        }
        // A new provider can change the provider list, routing and capabilities, so all three are
        // redrawn.
        activity.refreshProviders()
        activity.refreshRouting()
        activity.refreshCapabilities()
        activity.toast("Provider saved")
    }

    private fun showAddJobDialog() {
        val d = Ui.dp(this, 20)
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(d, Ui.dp(this@MainActivity, 8), d, 0)
        }
        val name = input("Job name", "Morning briefing")
        val goal = input("What should Buddy do each time?", "").apply { minLines = 2 }
        val interval = input("Interval minutes (for interval triggers)", "60").apply { inputType = InputType.TYPE_CLASS_NUMBER }
        val hour = input("Daily hour 0-23", "8").apply { inputType = InputType.TYPE_CLASS_NUMBER }
        val minute = input("Daily minute 0-59", "0").apply { inputType = InputType.TYPE_CLASS_NUMBER }
        val keyword = input("Notification keyword (optional)", "")
        // Holds INTERVAL until the spinner callback reports a choice; the callback maps the row
        // index straight into the enum's value order.
        var trigger = TriggerType.INTERVAL
        val triggerRow = spinner("Trigger", TriggerType.values().map { it.label }, 0) { i -> trigger = TriggerType.values()[i] }
        // Holds true until the toggle reports a change.
        var approval = true
        val approvalRow = toggle("Ask me before each run", true) { approval = it }
        // Fields are added in this order, so the trigger choice appears directly above its timing
        // fields.
        listOf(name, goal, triggerRow, interval, hour, minute, keyword, approvalRow).forEach { form.addView(it) }
        AlertDialog.Builder(this)
            .setTitle("Schedule a job")
            .setView(form)
            .setPositiveButton("Save") { _, _ ->
                val n = name.text.toString().trim()
                val g = goal.text.toString().trim()
                // An empty name or goal stops the save with a toast and keeps no partial job.
                if (n.isEmpty() || g.isEmpty()) return@setPositiveButton toast("Name and goal are required")
                // Numbers that fail to parse fall back to defaults: an interval of "" or "abc"
                // becomes 60, and an empty hour becomes 8. Setting nextRunAt to the current time
                // makes the job due at once.
                mesh.autopilot.save(
                    AutopilotJob(
                        name = n, goal = g, trigger = trigger,
                        intervalMinutes = interval.text.toString().toIntOrNull() ?: 60,
                        hour = hour.text.toString().toIntOrNull() ?: 8,
                        minute = minute.text.toString().toIntOrNull() ?: 0,
                        keyword = keyword.text.toString().trim(),
                        requiresApproval = approval,
                        nextRunAt = System.currentTimeMillis(),
                    ),
                )
                refreshAutopilot()
                toast("Job scheduled")
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showAddSkillDialog() {
        val d = Ui.dp(this, 20)
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(d, Ui.dp(this@MainActivity, 8), d, 0)
        }
        val name = input("Name", "")
        val desc = input("One-line description", "")
        val triggers = input("Trigger phrases, comma separated", "")
        val prompt = input("Prompt the buddy should follow", "").apply { minLines = 3; gravity = Gravity.TOP }
        val steps = input("Steps, one per line (optional)", "").apply { minLines = 2; gravity = Gravity.TOP }
        val schedule = input("Repeat every N minutes (0 = manual)", "0").apply { inputType = InputType.TYPE_CLASS_NUMBER }
        listOf(name, desc, triggers, prompt, steps, schedule).forEach { form.addView(it) }
        AlertDialog.Builder(this)
            .setTitle("New skill")
            .setView(form)
            .setPositiveButton("Save") { _, _ ->
                val n = name.text.toString().trim()
                val p = prompt.text.toString().trim()
                if (n.isEmpty() || p.isEmpty()) return@setPositiveButton toast("Name and prompt are required")
                // An empty or non-numeric entry gives 0, which means the skill only runs manually.
                val minutes = schedule.text.toString().toIntOrNull() ?: 0
                // The id is "skill_" plus the first 8 characters of a random UUID. Triggers are
                // split on commas and steps on newlines, and blank entries are dropped, so "a, ,b"
                // gives [a, b].
                val skill = Skill(
                    id = "skill_" + java.util.UUID.randomUUID().toString().take(8),
                    name = n,
                    description = desc.text.toString().trim(),
                    prompt = p,
                    triggers = triggers.text.toString().split(',').map { it.trim() }.filter { it.isNotBlank() },
                    steps = steps.text.toString().split('\n').map { it.trim() }.filter { it.isNotBlank() },
                    scheduleMinutes = minutes.coerceAtLeast(0),
                )
                skillStore.save(skill)
                // A negative entry such as -5 is stored as 0 and creates no job, because this
                // check uses the raw value, not the coerced one.
                if (minutes > 0) {
                    // A repeating skill is saved as an interval autopilot job
                    // linked to the skill.
                    mesh.autopilot.save(
                        AutopilotJob(
                            name = "Skill: ${skill.name}",
                            goal = skill.prompt,
                            trigger = TriggerType.INTERVAL,
                            intervalMinutes = minutes,
                            skillId = skill.id,
                            requiresApproval = true,
                            nextRunAt = System.currentTimeMillis(),
                        ),
                    )
                    refreshAutopilot()
                }
                refreshSkills()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun openAppNotificationSettings() {
        val i = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        // If the per-app notification screen cannot be started, the exception is caught and the
        // general settings screen opens instead.
        runCatching { startActivity(i) }.onFailure {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

    // ── View helpers ──

    private fun title(text: String, size: Float, color: Int) =
        Ui.label(this, text, size, color, bold = true)

    /**
     * A 12sp dim label with a small top gap and extra line spacing for multi-line text.
     */
    private fun subtitle(text: String) = Ui.label(this, text, 12f, textDim).apply {
        setPadding(0, Ui.dp(this@MainActivity, 4), 0, 0)
        setLineSpacing(Ui.dp(this@MainActivity, 2).toFloat(), 1f)
    }

    /**
     * Upper-cased with Locale.US, so the result does not depend on the device locale, and shown
     * with wide letter spacing.
     */
    private fun sectionLabel(text: String) = Ui.label(this, text.uppercase(Locale.US), 11f, accent, bold = true).apply {
        setPadding(Ui.dp(this@MainActivity, 2), Ui.dp(this@MainActivity, 20), 0, Ui.dp(this@MainActivity, 8))
        letterSpacing = 0.12f
    }

    /**
     * A vertical container with rounded corners, a 1dp border and full width, with a 4dp gap below
     * so stacked cards stay apart.
     */
    private fun card() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = Ui.rounded(surface, Ui.dp(this@MainActivity, 18), 0xFF1C2C36.toInt(), Ui.dp(this@MainActivity, 1))
        setPadding(
            Ui.dp(this@MainActivity, 14),
            Ui.dp(this@MainActivity, 12),
            Ui.dp(this@MainActivity, 14),
            Ui.dp(this@MainActivity, 14),
        )
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { bottomMargin = Ui.dp(this@MainActivity, 4) }
    }

    /*
     * Builds the settings controls in code. Small factory methods each return one configured view: an
     * action button, a text field, a slider, a spinner, a switch, colour swatches or a permission
     * card. They share the class's colour fields and use Ui for dp-converted spacing and rounded
     * backgrounds. Each control reports changes only through the callback its caller passes in, so the
     * factories hold no state; the accent swatches instead write through updateCustomization. A
     * ProviderConfig extension derives the chat endpoint URL shown for a provider from its base URL,
     * kind and model.
     */
    /**
     * The button is a clickable TextView with a tinted rounded background, and it runs onClick on
     * every tap.
     */
    private fun actionButton(text: String, onClick: () -> Unit) = TextView(this).apply {
        this.text = text; textSize = 12.5f; setTextColor(accent); gravity = Gravity.CENTER
        background = Ui.rounded(0x332BD4F0, Ui.dp(this@MainActivity, 12), 0x662BD4F0, Ui.dp(this@MainActivity, 1))
        setPadding(Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 9), Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 9))
        isClickable = true; setOnClickListener { onClick() }
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = Ui.dp(this@MainActivity, 8); topMargin = Ui.dp(this@MainActivity, 4) }
    }

    /**
     * The initial text is set directly, so the caller must read the value back from the returned
     * EditText.
     */
    private fun input(hintText: String, initial: String) = EditText(this).apply {
        hint = hintText; setText(initial); setHintTextColor(textDim); setTextColor(textPrimary); textSize = 13f
        background = Ui.rounded(surfaceAlt, Ui.dp(this@MainActivity, 12)); setPadding(Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 9), Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 9))
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(this@MainActivity, 8) }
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
            addView(Ui.label(this@MainActivity, label, 12.5f, textPrimary), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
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
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(this@MainActivity, 2) }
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
                    // Only the swatch whose colour equals the current accentColor gets a white
                    // stroke; the others get stroke colour 0.
                    background = Ui.rounded(color, Ui.dp(this@MainActivity, 17), if (current.accentColor == color) Color.WHITE else 0, Ui.dp(this@MainActivity, 2))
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
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(this@MainActivity, 4) }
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
            orientation = LinearLayout.VERTICAL; background = Ui.rounded(surface, Ui.dp(this@MainActivity, 16), 0xFF1C2C36.toInt(), Ui.dp(this@MainActivity, 1))
            setPadding(Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 11), Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 11))
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(Ui.label(this@MainActivity, title, 12.5f, textPrimary, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(Ui.label(this@MainActivity, if (granted) "GRANTED" else "NEEDED", 10f, if (granted) accent else 0xFFFFB86B.toInt(), true))
            })
            addView(subtitle(description))
            if (!granted) addView(actionButton("Grant", onClick))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = Ui.dp(this@MainActivity, 6) }
        }

    internal fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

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

    companion object {
        /**
         * Each request code is distinct, so permission and activity results can be told apart by
         * code when they come back.
         */
        private const val REQUEST_MIC = 21
        private const val REQUEST_NOTIFICATIONS = 22
        /**
         * Request code passed to startActivityForResult, so the folder picker's result can be told
         * apart from other results.
         */
        private const val REQ_WORKSPACE_TREE = 4401
    }
}
