/*
 * Builds one process-wide graph of stores, AI routing, automation and security services, and wires
 * them in declaration order so each constructor receives dependencies that are already built.
 * Kotlin runs property initializers and init blocks top to bottom, so the three init blocks run at
 * fixed points: task recovery before the queue exists, bus registration and the tool
 * back-reference after the goal engine, and listeners and background jobs last. Callbacks
 * installed on the omni router close over the assembler, termux and work objects. One IO coroutine
 * scope with a supervisor job is shared by the queue, the goal engine and the start-up jobs, and
 * capabilityReport reads many of these services into a text summary.
 */
package com.evsatra.buddy.mesh

import android.content.Context
import android.os.Build
import android.provider.Settings

import com.evsatra.buddy.ai.AIToolLevels
import com.evsatra.buddy.ai.BuddyBrain
import com.evsatra.buddy.ai.ModelRouter
import com.evsatra.buddy.ai.ProviderStore
import com.evsatra.buddy.ai.ToolRegistry
import com.evsatra.buddy.ai.network.AIConnectorService
import com.evsatra.buddy.ai.network.AIModelHealthMonitor
import com.evsatra.buddy.ai.network.AIModelRouter
import com.evsatra.buddy.ai.network.AIProviderRegistry
import com.evsatra.buddy.ai.network.AIUsageManager
import com.evsatra.buddy.ai.network.ConversationalIntelligence
import com.evsatra.buddy.ai.network.InstalledAIAppDetector
import com.evsatra.buddy.ai.network.MultiModelCoordinator
import com.evsatra.buddy.ai.universal.UniversalMesh
import com.evsatra.buddy.bridge.AppLauncher
import com.evsatra.buddy.bridge.BuddyAccessibilityService
import com.evsatra.buddy.bridge.NotifyBridge
import com.evsatra.buddy.browser.BrowserEngine
import com.evsatra.buddy.core.BuddyPrefs
import com.evsatra.buddy.core.ConversationStore
import com.evsatra.buddy.core.NotesStore
import com.evsatra.buddy.core.SkillStore
import com.evsatra.buddy.engine.TermuxEngine
import com.evsatra.buddy.goal.GoalEngine
import com.evsatra.buddy.goal.GoalInterpreter
import com.evsatra.buddy.goal.GoalStore
import com.evsatra.buddy.goal.UserModelStore
import com.evsatra.buddy.memory.MemoryStore
import com.evsatra.buddy.omni.OmniAIRouter
import com.evsatra.buddy.omni.OmniAssembler
import com.evsatra.buddy.omni.OmniTermux
import com.evsatra.buddy.omni.OmniWork
import com.evsatra.buddy.runtime.RemoteRuntime
import com.evsatra.buddy.security.ApprovalBroker
import com.evsatra.buddy.security.SecurityEngine
import com.evsatra.buddy.studio.EvolutionEngine
import com.evsatra.buddy.vision.VisionAgent
import com.evsatra.buddy.workspace.CapabilityRegistry
import com.evsatra.buddy.workspace.FileIntelligence
import com.evsatra.buddy.workspace.WorkspaceEngine
import com.evsatra.buddy.workspace.WorkspaceStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The shared, process-wide service graph. Everything on this object is
 * singleton-per-process; screens read from it but never construct their own.
 */
class BuddyMesh private constructor(context: Context) : MeshServices {

    /**
     * Holding the application context instead of the one passed in keeps this long-lived instance
     * from referencing a shorter-lived context such as an Activity.
     */
    private val appContext = context.applicationContext
    /**
     * With a SupervisorJob, a failing child coroutine does not cancel this scope or its siblings.
     * That matters because the task queue, the goal engine and the start-up jobs below all launch
     * into this same scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val prefs = BuddyPrefs.get(appContext)
    val conversation = ConversationStore(appContext)
    override val skillStore = SkillStore(appContext)
    val notes = NotesStore(appContext)
    override val memory = MemoryStore(appContext)
    override val security = SecurityEngine(appContext)
    val providers = ProviderStore(appContext)
    override val router = ModelRouter(providers)
    override val aiHealth = AIModelHealthMonitor(appContext)
    override val aiUsage = AIUsageManager(appContext)
    override val aiInstalledApps = InstalledAIAppDetector(appContext)
    override val aiLevels = AIToolLevels(appContext, aiInstalledApps)
    /**
     * The registry, health monitor and usage manager built here are single shared instances. The
     * router, coordinator, chat intelligence and connectors below all receive these same objects
     * rather than their own copies.
     */
    override val aiRegistry = AIProviderRegistry(appContext, providers, aiHealth, aiInstalledApps)
    private val aiRouter = AIModelRouter(aiRegistry, aiHealth, aiUsage)
    override val aiNetwork = MultiModelCoordinator(aiRegistry, aiRouter, aiHealth, aiUsage, prefs)
    val chatIntelligence = ConversationalIntelligence(aiRegistry, aiRouter, aiNetwork, prefs)
    override val aiConnectors = AIConnectorService(appContext, providers, aiHealth, aiUsage, prefs)
    override val remote = RemoteRuntime(appContext)
    override val vision = VisionAgent(appContext, router)
    override val browser = BrowserEngine(appContext)
    override val universal = UniversalMesh(appContext, prefs, browser, aiUsage)
    override val studio = EvolutionEngine(appContext, prefs, router, aiUsage, security)
    override val engine = TermuxEngine(appContext)
    override val omni = OmniAIRouter(appContext)
    /**
     * Inside also, it is the assembler. The two actions installed on omni call back into it later,
     * so assemble and connect requests that reach the router are carried out by this exact
     * instance.
     */
    override val omniAssembly = OmniAssembler(appContext, omni).also {
        omni.setAssembleAction { it.assemble(true).render() }
        omni.setConnectAction { link -> it.connect(link) }
    }
    override val omniTermux = OmniTermux(appContext, omni)
    /**
     * omniTermux is initialized on the line above, so the tools and get actions can capture it.
     * The work action calls command on this OmniWork instance.
     */
    override val omniWork = OmniWork(appContext, omni).also {
        omni.setToolsAction { omniTermux.renderTools() }
        omni.setGetAction { missing -> omniTermux.request(missing) }
        omni.setWorkAction { request -> it.command(request) }
    }

    /**
     * The task store must exist before the init block below calls recover on it. Every later
     * service that receives taskStore is built after that call.
     */
    override val taskStore = TaskStore(appContext)
    override val goals = GoalStore(appContext)
    override val userModel = UserModelStore(appContext)
    override val workspaceStore = WorkspaceStore(appContext)
    override val workspaceFiles = FileIntelligence(appContext, workspaceStore)
    val launcher = AppLauncher(appContext)

    init {
        // Restore persisted task state before the queue is built on top of it.
        taskStore.recover()
    }

    /**
     * The style callback reads onBuddyStyleChanged each time it runs, not when the registry is
     * built. It therefore picks up whatever handler is assigned later, and the safe call makes an
     * unset handler a no-op.
     */
    val tools = ToolRegistry(
        appContext, prefs, launcher, notes, { onBuddyStyleChanged?.invoke() }, null, security,
    )
    val team = AgentTeam(appContext, router, tools, memory, skillStore, taskStore, vision, remote, prefs)
    /**
     * The queue receives the shared scope, so its coroutines run on the IO dispatcher under the
     * same supervisor job as the start-up work.
     */
    override val queue = TaskQueue(appContext, taskStore, team, security, scope)
    override val autopilot = Autopilot(appContext, AutopilotStore(appContext), queue)
    override val capabilities = CapabilityRegistry(appContext, workspaceStore, providers, remote)
    override val workspace = WorkspaceEngine(
        appContext, workspaceStore, capabilities, workspaceFiles, notes, router, security, memory,
    )
    override val interpreter = GoalInterpreter(router, userModel, goals, memory, workspace)
    /**
     * The goal engine is given the same queue, task store and scope as the rest of the graph, so
     * goals and direct tasks share one queue.
     */
    override val goalEngine = GoalEngine(interpreter, goals, userModel, memory, queue, taskStore, prefs, scope)

    init {
        // The goal engine is added to MeshBus only after it is fully constructed. tools.mesh is
        // assigned here, after the goal engine exists but before brain and the listeners below are
        // initialized.
        MeshBus.add(goalEngine)
        tools.mesh = this
    }

    /**
     * The brain is built after the tools back-reference is set and receives most of the services
     * above, including the same goal engine, workspace and omni router instances.
     */
    val brain = BuddyBrain(
        appContext, prefs, conversation, skillStore, memory, security, router, tools,
        aiRegistry, universal, omni, chatIntelligence, workspace, goalEngine, goals, userModel,
    )

    /** Invoked when the buddy style is changed through the tool registry. */
    @Volatile var onBuddyStyleChanged: (() -> Unit)? = null

    init {
        // Mirror every SecurityEngine approval request and resolution onto the
        // process-wide MeshBus.
        security.approvals.addListener(object : ApprovalBroker.Listener {
            override fun onApprovalRequested(request: ApprovalRequest) { MeshBus.approval(request) }
            override fun onApprovalResolved(id: String, approved: Boolean) { MeshBus.approvalResolved(id, approved) }
        })

        // Forward incoming notifications to Autopilot.
        NotifyBridge.addListener { notification -> autopilot.onNotification(notification) }

        // Re-arm scheduled jobs when the service graph comes up.
        scope.launch { autopilot.schedule() }

        // Run one automatic work tick shortly after start-up, ignoring failures.
        scope.launch {
            // The tick runs on an IO thread about four seconds after construction, off the
            // construction path. runCatching discards any exception, so a failed tick leaves no
            // result and does not propagate into the scope.
            delay(4_000)
            runCatching { omniWork.autoTick(20_000) }
        }

        // Make sure the task queue is running.
        queue.ensureRunning()
    }

    /**
     * This delegates to the same queue.ensureRunning call made at the end of construction, so
     * callers can request it again later.
     */
    fun ensureQueueRunning() = queue.ensureRunning()

    /** User-facing summary of what is currently available. */
    override fun capabilityReport(): String = buildString {
        // Each call rebuilds the whole text from current state, so nothing is cached between
        // reports.
        appendLine("EVSATRA BUDDY — CAPABILITIES")
        // Only usable providers are counted and listed. The default label falls back to "none"
        // when defaultId resolves to no provider.
        val usable = providers.providers().filter { it.isUsable() }
        val defaultLabel = providers.provider(providers.defaultId())?.label() ?: "none"
        appendLine("- Intelligence: ${usable.size} provider(s), default $defaultLabel")
        usable.forEach { appendLine("  · ${it.label()} [${it.kind.label}] vision=${if (it.visionCapable()) "yes" else "no"}") }
        appendLine("- On-device browser: ${if (Settings.canDrawOverlays(appContext)) "ready (WebView + DOM actions)" else "needs overlay permission"}")
        // SDK_INT 30 is Android 11, which is why screen capture is reported as available only from
        // that level up.
        appendLine("- Accessibility engine: ${if (BuddyAccessibilityService.instance != null) "on" else "off"} · screen capture: ${if (Build.VERSION.SDK_INT >= 30) "available" else "needs Android 11"}")
        appendLine("- Vision model: ${if (router.vision() != null) "configured" else "not configured"}")
        appendLine("- Remote runtime: ${if (remote.isConfigured) "configured at ${remote.baseUrl}" else "not configured (optional)"}")
        appendLine("- AI network: ${aiRegistry.statusLine()}")
        appendLine("  usage: ${aiUsage.summary()}")
        appendLine("- Universal AI mesh: ${universal.statusLine()}")
        appendLine("- Termux engine: ${if (engine.paired()) "paired on 127.0.0.1:${engine.port}" else "not paired"}")
        // detect is called on every report, so the installed-app count reflects the device at the
        // moment of the call.
        appendLine("- AI acquisition: ${if (engine.paired()) "catalog + install pipeline via ai_toolbox" else "needs the Termux engine paired"} · ${aiInstalledApps.detect().size} installed AI app(s), launch/share level only")
        appendLine("- Omni tools: ${omniTermux.shortLine()}")
        appendLine("- Automatic work: ${omniWork.shortLine()}")
        // A blank project path is shown as "no project bound", and an empty levels list is shown
        // as "none granted".
        appendLine("- Buddy Studio: ${studio.store.projectPath.ifBlank { "no project bound" }} · permissions ${if (studio.store.levels().isEmpty()) "none granted" else studio.store.levels().joinToString(", ") { it.label }}")
        appendLine("- Workspace: ${capabilities.connected().size} connected resource(s), ${workspaceStore.grants().count { it.enabled }} grant(s), ${workspaceStore.ledger(300).size} ledger entries")
        appendLine("- Memory: ${memory.all().size} entries")
        appendLine("- Goal mode: ${if (prefs.goalModeEnabled) "on" else "off"} · ${goals.active().size} active goal(s), ${userModel.all().size} user trait(s)")
        appendLine("- Skills: ${skillStore.all().size} saved")
        appendLine("- Autopilot: ${autopilot.jobs().size} job(s)")
        appendLine("- Tasks: ${queue.statusLine()}")
        appendLine("- Security: approval gates on, ${security.audit.all().size} audit records")
        append("Use start_task for multi-step goals; the planner will pick engines.")
    }

    companion object {
        @Volatile private var INSTANCE: BuddyMesh? = null

        /**
         * This is double-checked locking. The first read skips the lock once an instance exists,
         * and the second check inside synchronized stops two racing threads from both constructing
         * one. Only the first caller's context is used; later contexts are ignored.
         */
        fun get(context: Context): BuddyMesh = INSTANCE ?: synchronized(this) {
            INSTANCE ?: BuddyMesh(context).also { INSTANCE = it }
        }
    }
}
