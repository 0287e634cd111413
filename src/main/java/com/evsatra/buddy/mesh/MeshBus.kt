/*
 * Broadcasts task, approval, browsing and status events to every registered listener on the
 * caller's thread.
 */
package com.evsatra.buddy.mesh

import java.util.concurrent.CopyOnWriteArraySet

/**
 * A tiny synchronous event bus for agent activity.
 *
 * A failure in one listener is caught so it cannot stop delivery to the others.
 */
object MeshBus {

    interface Listener {
        /**
         * The empty default bodies let a listener override only the callbacks it needs.
         */
        fun onTaskChanged(task: TaskRecord, message: String) {}
        fun onApprovalRequested(request: ApprovalRequest) {}
        fun onApprovalResolved(id: String, approved: Boolean) {}
        fun onBrowsing(url: String?) {}
        fun onStatus(text: String) {}
    }

    /**
     * Dispatch iterates a snapshot, so listeners may add or remove themselves mid-delivery without
     * a ConcurrentModificationException. Registering an equal listener twice leaves one entry.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()

    fun add(listener: Listener) {
        listeners += listener
    }

    fun remove(listener: Listener) {
        listeners -= listener
    }

    fun task(task: TaskRecord, message: String = "") {
        // Exceptions are discarded without logging, so a failing listener is silent.
        listeners.forEach { runCatching { it.onTaskChanged(task, message) } }
    }

    fun approval(request: ApprovalRequest) {
        listeners.forEach { runCatching { it.onApprovalRequested(request) } }
    }

    fun approvalResolved(id: String, approved: Boolean) {
        listeners.forEach { runCatching { it.onApprovalResolved(id, approved) } }
    }

    fun browsing(url: String?) {
        listeners.forEach { runCatching { it.onBrowsing(url) } }
    }

    fun status(text: String) {
        listeners.forEach { runCatching { it.onStatus(text) } }
    }
}
