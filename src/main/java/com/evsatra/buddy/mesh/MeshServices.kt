/*
 * Declares one interface through which callers reach the app's engines, stores and AI components
 * as val properties plus a single report function. Interface properties have no backing field, so
 * each implementation decides whether a getter returns a stored instance or builds one. Callers
 * cannot reassign any of them through this interface, although the objects they return may still
 * change their own state.
 */
package com.evsatra.buddy.mesh

import com.evsatra.buddy.ai.AIToolLevels
import com.evsatra.buddy.ai.ModelRouter
import com.evsatra.buddy.ai.network.AIConnectorService
import com.evsatra.buddy.ai.network.AIModelHealthMonitor
import com.evsatra.buddy.ai.network.AIProviderRegistry
import com.evsatra.buddy.ai.network.AIUsageManager
import com.evsatra.buddy.ai.network.InstalledAIAppDetector
import com.evsatra.buddy.ai.network.MultiModelCoordinator
import com.evsatra.buddy.ai.universal.UniversalMesh
import com.evsatra.buddy.browser.BrowserEngine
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
import com.evsatra.buddy.security.SecurityEngine
import com.evsatra.buddy.studio.EvolutionEngine
import com.evsatra.buddy.vision.VisionAgent
import com.evsatra.buddy.workspace.CapabilityRegistry
import com.evsatra.buddy.workspace.FileIntelligence
import com.evsatra.buddy.workspace.WorkspaceEngine
import com.evsatra.buddy.workspace.WorkspaceStore

/** Read-only access to the long-lived engines. */
interface MeshServices {
    /**
     * These four AI members come from the ai packages.
     */
    val aiRegistry: AIProviderRegistry
    val aiUsage: AIUsageManager
    val aiLevels: AIToolLevels
    val memory: MemoryStore
    val workspace: WorkspaceEngine
    val security: SecurityEngine
    /**
     * Autopilot, TaskQueue and TaskStore live in this mesh package, so they need no import.
     */
    val autopilot: Autopilot
    val queue: TaskQueue
    val interpreter: GoalInterpreter
    val workspaceStore: WorkspaceStore

    /**
     * The omni members pair the omni package's router, assembler, work and Termux types.
     */
    val omni: OmniAIRouter
    val omniAssembly: OmniAssembler
    val omniWork: OmniWork
    val omniTermux: OmniTermux
    val capabilities: CapabilityRegistry

    /**
     * This is the only function member. Its text is produced entirely by the implementation.
     */
    fun capabilityReport(): String
    /**
     * Typed as TermuxEngine, which is a different type from the OmniTermux behind omniTermux.
     */
    val engine: TermuxEngine
    val browser: BrowserEngine
    val skillStore: SkillStore
    val studio: EvolutionEngine
    val remote: RemoteRuntime
    val vision: VisionAgent
    val goals: GoalStore
    val goalEngine: GoalEngine
    val router: ModelRouter
    /**
     * The workspace package supplies three members here: workspace, workspaceStore and this
     * FileIntelligence.
     */
    val workspaceFiles: FileIntelligence
    val taskStore: TaskStore
    /**
     * The remaining ai members come from the ai network and universal packages.
     */
    val aiNetwork: MultiModelCoordinator
    val aiHealth: AIModelHealthMonitor
    val aiConnectors: AIConnectorService
    val aiInstalledApps: InstalledAIAppDetector
    val universal: UniversalMesh
    val userModel: UserModelStore
}
