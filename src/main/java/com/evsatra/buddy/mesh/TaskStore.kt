package com.evsatra.buddy.mesh

import android.content.Context
import com.evsatra.buddy.util.keepAside
import java.io.File
import org.json.JSONArray

/**
 * Task record store backed by a small JSON file.
 *
 * Anything left RUNNING or WAITING_APPROVAL can be put back to QUEUED
 * through [recover].
 */
class TaskStore(context: Context) {

    private val file = File(context.filesDir, "tasks.json")
    private val lock = Any()

    fun all(): List<TaskRecord> = synchronized(lock) { read() }

    fun latest(limit: Int = 20): List<TaskRecord> = all().take(limit)

    fun byId(id: String): TaskRecord? = all().firstOrNull { it.id == id }

    fun save(task: TaskRecord) {
        synchronized(lock) {
            // Stamping first makes the saved task sort to the front on the next read.
            task.updatedAt = System.currentTimeMillis()
            // all() takes the same lock again; JVM monitors are reentrant, so this does not block.
            val list = all().toMutableList()
            val idx = list.indexOfFirst { it.id == task.id }
            if (idx >= 0) list[idx] = task else list.add(0, task)
            // Trim from the oldest end, dropping only finished tasks.
            while (list.size > MAX_TASKS) {
                // Newest first, so this is the oldest finished task. If none is finished the loop
                // stops, leaving more than MAX_TASKS.
                val removable = list.indexOfLast { it.isTerminal }
                if (removable < 0) break
                list.removeAt(removable)
            }
            write(list)
        }
    }

    fun delete(id: String) {
        synchronized(lock) { write(all().filterNot { it.id == id }) }
    }

    fun clearFinished() {
        synchronized(lock) { write(all().filterNot { it.isTerminal }) }
    }

    /**
     * A task that was RUNNING or WAITING_APPROVAL comes back as QUEUED
     * with a note saying so.
     */
    fun recover(): List<TaskRecord> = synchronized(lock) {
        val list = all().map {
            if (it.status == TaskStatus.RUNNING || it.status == TaskStatus.WAITING_APPROVAL) {
                // copy keeps updatedAt, so recovered tasks keep their place in the order.
                it.copy(status = TaskStatus.QUEUED, note = "resumed after restart")
            } else it
        }
        write(list)
        list
    }

    private fun read(): List<TaskRecord> {
        if (!file.exists()) return emptyList()
        // A missing or unparsable file reads as an empty list; an unparsable one is first kept
        // beside it with .bad added, so the next save does not erase what it held.
        return runCatching {
            val arr = JSONArray(file.readText())
            (0 until arr.length()).map { TaskRecord.fromJson(arr.getJSONObject(it)) }
                .sortedByDescending { it.updatedAt }
        }.getOrElse { file.keepAside(); emptyList() }
    }

    private fun write(tasks: List<TaskRecord>) {
        runCatching {
            val arr = JSONArray().apply { tasks.forEach { put(it.toJson()) } }
            file.writeText(arr.toString())
        }
    }

    companion object {
        private const val MAX_TASKS = 60
    }
}
