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
package com.evsatra.buddy

import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.evsatra.buddy.ai.network.AIMode
import com.evsatra.buddy.ai.network.AIStrategy
import com.evsatra.buddy.bridge.AppLauncher
import com.evsatra.buddy.core.BuddyPrefs
import com.evsatra.buddy.core.ConversationStore
import com.evsatra.buddy.core.MovementMode
import com.evsatra.buddy.core.NotesStore
import com.evsatra.buddy.core.Personality
import com.evsatra.buddy.core.SkillStore
import com.evsatra.buddy.mesh.BuddyMesh
import com.evsatra.buddy.util.Ui
import com.evsatra.buddy.workspace.PermissionLevel

class MainActivity : Activity() {

    /**
     * Shared hub returned by BuddyMesh.get. The five fields below are read from it once in
     * onCreate, and every card then works through these cached references.
     */
    private lateinit var mesh: BuddyMesh
    private lateinit var prefs: BuddyPrefs
    private lateinit var conversation: ConversationStore
    private lateinit var skillStore: SkillStore
    private lateinit var notesStore: NotesStore
    private lateinit var appLauncher: AppLauncher

    /**
     * The status labels, input fields and buttons below are lateinit. Each is assigned inside the
     * card that builds it, so reading one before onCreate has reached that card throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var runtimeStatus: TextView
    private lateinit var startButton: TextView
    private lateinit var aiStatus: TextView
    /**
     * Model endpoint inputs, pre-filled from prefs.getAiConfig() when built; the key field always
     * starts empty.
     */
    private lateinit var baseUrlField: EditText
    private lateinit var modelField: EditText
    private lateinit var apiKeyField: EditText
    /**
     * Empty vertical LinearLayouts placed in their cards. Nothing in onCreate adds rows to them,
     * so their contents come from other methods.
     */
    private lateinit var accessContainer: LinearLayout
    private lateinit var providersContainer: LinearLayout
    private lateinit var capabilitiesText: TextView
    private lateinit var routingContainer: LinearLayout
    private lateinit var aiNetworkStatus: TextView
    private lateinit var aiNetworkContainer: LinearLayout
    private lateinit var engineStatus: TextView
    /**
     * Engine, gateway, studio and acquisition inputs whose text is read by the action methods;
     * onCreate itself only gives them hints and literal defaults.
     */
    private lateinit var engineDirField: EditText
    private lateinit var enginePortField: EditText
    private lateinit var omniStatus: TextView
    private lateinit var omniPortField: EditText
    private lateinit var omniTokenField: EditText
    private lateinit var omniAssemblyContainer: LinearLayout
    private lateinit var omniAssemblyStatus: TextView
    private lateinit var omniAutostartButton: TextView
    private lateinit var omniAppField: EditText
    private lateinit var omniPromptField: EditText
    private lateinit var galaxyStatus: TextView
    private lateinit var galaxyBridgeField: EditText
    private lateinit var galaxyBridgeUrlField: EditText
    private lateinit var omniWorkStatus: TextView
    private lateinit var omniWorkField: EditText
    private lateinit var omniWorkAutoButton: TextView
    private lateinit var omniToolsStatus: TextView
    private lateinit var omniToolField: EditText
    private lateinit var studioStatus: TextView
    private lateinit var studioPathField: EditText
    private lateinit var studioRequestField: EditText
    private lateinit var studioBuildField: EditText
    private lateinit var studioLevelsContainer: LinearLayout
    private lateinit var engineTaskField: EditText
    /**
     * Checkbox in the engine card; it starts in the CheckBox default unchecked state because
     * onCreate never sets isChecked.
     */
    private lateinit var engineApprove: CheckBox
    /**
     * Buttons kept as fields, unlike most, so code outside their building block can reach them;
     * their labels start as fixed literals.
     */
    private lateinit var engineStrategyButton: TextView
    private lateinit var acquisitionStatus: TextView
    private lateinit var acquisitionIdField: EditText
    private lateinit var acquisitionPromptField: EditText
    private lateinit var runtimeUrlField: EditText
    private lateinit var runtimeTokenField: EditText
    private lateinit var tasksContainer: LinearLayout
    private lateinit var autopilotContainer: LinearLayout
    private lateinit var skillsContainer: LinearLayout
    private lateinit var memoryStatus: TextView
    private lateinit var memoryContainer: LinearLayout
    private lateinit var goalsStatus: TextView
    private lateinit var goalsContainer: LinearLayout
    private lateinit var userModelStatus: TextView
    private lateinit var userModelContainer: LinearLayout
    private lateinit var workspaceStatus: TextView
    private lateinit var workspaceContainer: LinearLayout
    private lateinit var universalStatus: TextView
    private lateinit var universalContainer: LinearLayout
    private lateinit var securityContainer: LinearLayout
    /**
     * Colour ints: textPrimary is passed to the main heading, and textDim is used for the checkbox
     * and footer text.
     */
    private val textPrimary: Int
    private val textDim: Int

    companion object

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
            runtimeStatus = subtitle("Checking…")
            addView(runtimeStatus)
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
            // Both fields call prefs.getAiConfig() separately, so each shows the stored value at
            // build time, and later edits are not written back until Save is pressed.
            baseUrlField = input("Endpoint base URL", prefs.getAiConfig().baseUrl)
            modelField = input("Model name", prefs.getAiConfig().model)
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
            val custom = prefs.getCustomization()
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

        // Centred footer with fixed text. Gravity is written with its full package name because
        // android.view.Gravity is not imported.
        content.addView(TextView(this@MainActivity).apply {
            text = "Evsatra Buddy v1.13.0 · cheap refresh + Termux downloads + automatic work"
            textSize = 10.5f
            setTextColor(textDim)
            gravity = android.view.Gravity.CENTER
            setPadding(0, Ui.dp(this@MainActivity, 22), 0, 0)
        })

        setContentView(ScrollView(this).apply {
            // The colour literal is above Int.MAX_VALUE, so Kotlin types it as a Long, and toInt()
            // keeps the low 32 bits as the ARGB int that setBackgroundColor needs.
            setBackgroundColor(0xFF0A1118.toInt())
            addView(content)
        })
    }

}
