/*
 * Keeps notes in a JSON array file in the app's files directory, newest first and capped at 200;
 * each add reads the whole file, prepends, trims and rewrites it under one lock.
 */
package com.evsatra.buddy.core

import android.content.Context
import org.json.JSONArray
import java.io.File

/** Small persistent log of notes, newest first. */
class NotesStore(context: Context) {

    private val file = File(context.filesDir, "notes.json")
    private val lock = Any()

    fun all(): List<Note> = synchronized(lock) { read() }

    fun add(text: String): Note {
        // Id and time come from separate clock reads, so they may differ slightly.
        val note = Note("note_${System.currentTimeMillis()}", text.trim(), System.currentTimeMillis())
        synchronized(lock) {
            val list = read().toMutableList()
            list.add(0, note)
            // Oldest notes sit at the tail, so trimming removes from the end.
            while (list.size > 200) list.removeAt(list.size - 1)
            write(list)
        }
        return note
    }

    fun clear() = synchronized(lock) { write(emptyList()) }

    private fun read(): List<Note> {
        if (!file.exists()) return emptyList()
        // A missing, unreadable or malformed file reads as an empty list, so the next write
        // replaces it.
        return runCatching {
            val arr = JSONArray(file.readText())
            (0 until arr.length()).map { Note.fromJson(arr.getJSONObject(it)) }
        }.getOrElse { emptyList() }
    }

    private fun write(notes: List<Note>) {
        runCatching {
            val arr = JSONArray()
            notes.forEach { arr.put(it.toJson()) }
            file.writeText(arr.toString())
        }
    }
}
