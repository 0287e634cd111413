package com.evsatra.buddy.mesh

import android.content.Context
import com.evsatra.buddy.util.keepAside
import java.io.File
import org.json.JSONArray

/**
 * JSON-array store for autopilot jobs at `filesDir/autopilot.json`.
 */
class AutopilotStore(context: Context) {

    private val file = File(context.filesDir, "autopilot.json")
    /**
     * Serialises calls on this instance only.
     */
    private val lock = Any()

    fun all(): List<AutopilotJob> = synchronized(lock) { read() }

    fun save(job: AutopilotJob) = synchronized(lock) {
        // all() re-takes the lock, which is allowed because JVM monitors are reentrant.
        val list = all().toMutableList()
        val idx = list.indexOfFirst { it.id == job.id }
        // Upserts by id, keeping list order. New jobs are appended.
        if (idx >= 0) list[idx] = job else list.add(job)
        write(list)
    }

    fun delete(id: String) = synchronized(lock) {
        write(all().filterNot { it.id == id })
    }

    private fun read(): List<AutopilotJob> {
        if (!file.exists()) return emptyList()
        // An unreadable or malformed file reads as empty, and is first kept beside it with .bad
        // added, so the next save, which writes only the saved job, loses none of it.
        return runCatching {
            val arr = JSONArray(file.readText())
            List(arr.length()) { AutopilotJob.fromJson(arr.getJSONObject(it)) }
        }.getOrElse { file.keepAside(); emptyList() }
    }

    private fun write(jobs: List<AutopilotJob>) {
        // Write failures are swallowed, and callers aren't told.
        runCatching {
            val arr = JSONArray()
            jobs.forEach { arr.put(it.toJson()) }
            file.writeText(arr.toString())
        }
    }
}
