package com.evsatra.buddy.security

import com.evsatra.buddy.mesh.ApprovalRequest

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The approval broker: when the agent calls a sensitive tool, the request is
 * surfaced to every registered listener; whichever resolves it first wins,
 * and the caller blocks until then (or until the timeout, which counts as
 * denial).
 *
 * When no UI surface is attached, nobody can approve, so the caller gets a
 * denial immediately instead of blocking.
 */
class ApprovalBroker {

    interface Listener {
        fun onApprovalRequested(request: ApprovalRequest)
        fun onApprovalResolved(id: String, approved: Boolean)
    }

    private val uiSurfaces = AtomicInteger(0)
    private val listeners = CopyOnWriteArraySet<Listener>()
    private val pending = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()

    /** The request currently being decided, if any (so a new UI can render it). */
    @Volatile
    var currentRequest: ApprovalRequest? = null
        private set

    /** True while at least one UI surface is attached. */
    val uiAttached: Boolean get() = uiSurfaces.get() > 0

    fun attachUi() { uiSurfaces.incrementAndGet() }

    /** Never drops the surface count below zero. */
    fun detachUi() {
        if (uiSurfaces.get() > 0) uiSurfaces.decrementAndGet()
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
        // Late listeners still see the request being decided.
        currentRequest?.let(listener::onApprovalRequested)
    }

    fun removeListener(listener: Listener) { listeners.remove(listener) }

    fun hasUi(): Boolean = uiAttached

    /**
     * Security-gate entry point. Blocks the caller until a decision arrives.
     * Never blocks when no UI is attached — returns false immediately.
     */
    fun requestBlocking(action: String, detail: String, risk: String): Boolean {
        if (!uiAttached) return false
        val request = ApprovalRequest(action = action, detail = detail, risk = risk)
        val deferred = CompletableDeferred<Boolean>()
        // The deferred is registered before listeners are notified, so a listener that resolves
        // synchronously still finds it in pending.
        pending[request.id] = deferred
        currentRequest = request
        // A throwing listener is ignored so the others still get notified and the caller still
        // waits.
        listeners.forEach { runCatching { it.onApprovalRequested(request) } }
        // This blocks the calling thread for up to 120 seconds.
        val approved = runBlocking {
            withTimeoutOrNull(APPROVAL_TIMEOUT_MS) { deferred.await() }
        } ?: false
        // Removing the entry makes a resolve that arrives after the timeout return false. A request
        // still pending here timed out, so the listeners close its prompt as a denial.
        if (pending.remove(request.id) != null) listeners.forEach { runCatching { it.onApprovalResolved(request.id, false) } }
        // Clears the field only if it still holds this request, since a concurrent call may have
        // replaced it.
        if (currentRequest?.id == request.id) currentRequest = null
        return approved
    }

    /** Resolve a pending request from any surface. */
    fun resolve(id: String, approved: Boolean): Boolean {
        // Removing first means each request resolves once. Repeated or unknown ids return false.
        val deferred = pending.remove(id) ?: return false
        if (currentRequest?.id == id) currentRequest = null
        deferred.complete(approved)
        listeners.forEach { runCatching { it.onApprovalResolved(id, approved) } }
        return true
    }

    fun pendingCount(): Int = pending.size

    companion object {
        private const val APPROVAL_TIMEOUT_MS = 120_000L
    }
}
