package com.evsatra.buddy.studio

import android.content.Context
import android.util.Base64

import com.evsatra.buddy.ai.universal.TermuxBridge

/**
 * Thin wrapper around the Termux bridge for shell work: listing the tree,
 * reading a file, writing a file, git status, restoring backups.
 *
 * Every command runs inside the given project directory, and every path is
 * shell-quoted before it goes onto a command line.
 */
class TermuxShell(private val context: Context) {

    /** Null when Termux can be driven, otherwise a human-readable reason. */
    fun problem(): String? {
        if (!TermuxBridge.installed(context)) return "Termux is not installed."
        if (!TermuxBridge.permissionGranted(context)) {
            return "Buddy does not hold com.termux.permission.RUN_COMMAND. " +
                "Grant it in Android app permissions, then set allow-external-apps=true in Termux."
        }
        return null
    }

    /** Runs a command in Termux and returns its result. */
    fun run(command: String, timeoutMs: Long = 120_000L): Out {
        // When Termux cannot be driven, nothing is dispatched and the reason becomes the message.
        problem()?.let { return Out(ok = false, message = it) }
        val result = TermuxBridge.run(context, command, timeoutMs)
        // ok needs both a dispatched command and exit code 0.
        return Out(
            ok = result.dispatched && result.exitCode == 0,
            stdout = result.stdout,
            stderr = result.stderr,
            exitCode = result.exitCode,
            message = result.message,
        )
    }

    /** Quotes one argument for /bin/sh; a leading ~/ stays outside the quotes so the shell expands it. */
    fun quote(value: String): String =
        if (value.startsWith("~/")) "~/" + TermuxBridge.shellQuote(value.drop(2)) else TermuxBridge.shellQuote(value)

    /** True when [path] looks like the Buddy project (settings.gradle.kts and an app directory). */
    fun looksLikeProject(path: String): Boolean {
        if (path.isBlank()) return false
        val out = run(
            "test -f ${quote(path)}/settings.gradle.kts && test -d ${quote(path)}/app && echo BUDDY_PROJECT",
            timeoutMs = 25_000L,
        )
        // Judged by the marker in stdout rather than ok, so any failed test or dispatch problem
        // gives false.
        return out.stdout.contains("BUDDY_PROJECT")
    }

    /** Recursive source tree, bounded to [limit] entries. */
    fun tree(path: String, limit: Int = 240): String {
        val cmd = "cd ${quote(path)} && find . -maxdepth 12 -type f " +
            "\\( -name '*.kt' -o -name '*.kts' -o -name '*.xml' -o -name '*.md' \\) " +
            "| grep -v '/build/' | sed 's|^\\./||' | sort | head -$limit"
        return run(cmd, timeoutMs = 60_000L).stdout.trim()
    }

    /** Class / fun signatures for one file. */
    fun symbols(path: String, relative: String, limit: Int = 80): String {
        // Matches top-level and 4- or 8-space-indented declarations. test -f makes a missing file
        // yield empty output.
        val cmd = "cd ${quote(path)} && test -f ${quote(relative)} && " +
            "grep -nE '^(class|object|interface|fun|    fun|        fun) ' ${quote(relative)} | head -$limit"
        return run(cmd, timeoutMs = 40_000L).stdout.trim()
    }

    /** Reads up to [lines] lines of a file. */
    fun head(path: String, relative: String, lines: Int = 120): String {
        val cmd = "cd ${quote(path)} && test -f ${quote(relative)} && sed -n '1,${lines}p' ${quote(relative)}"
        return run(cmd, timeoutMs = 45_000L).stdout
    }

    /** Full file contents. */
    fun readFull(path: String, relative: String): Out =
        run("cd ${quote(path)} && test -f ${quote(relative)} && cat ${quote(relative)}", timeoutMs = 60_000L)

    fun fileSize(path: String, relative: String): Long {
        val out = run(
            "cd ${quote(path)} && test -f ${quote(relative)} && wc -c < ${quote(relative)}",
            timeoutMs = 25_000L,
        )
        // -1 when the file is missing or the output is not a number.
        return out.stdout.trim().toLongOrNull() ?: -1L
    }

    fun exists(path: String, relative: String): Boolean {
        val out = run(
            "cd ${quote(path)} && test -e ${quote(relative)} && echo YES || echo NO",
            timeoutMs = 25_000L,
        )
        return out.stdout.contains("YES")
    }

    /** Copies the current file (if any) into the run's backup tree; prints BACKED or NEW. */
    fun backup(path: String, relative: String, stamp: String): Out {
        outsideProject(relative)?.let { return it }
        val dir = ".buddy-studio-backups/$stamp"
        // Mirrors the relative path under the stamp directory. For example, "app/src/A.kt" with
        // stamp S is copied to .buddy-studio-backups/S/app/src/A.kt, after its parent is created.
        val cmd = "cd ${quote(path)} && mkdir -p ${quote("$dir/" + parentOf(relative))} && " +
            "if [ -f ${quote(relative)} ]; then cp ${quote(relative)} ${quote("$dir/$relative")} && echo BACKED; else echo NEW; fi"
        return run(cmd, timeoutMs = 40_000L)
    }

    /**
     * Writes [content] to [relative]. The bytes travel base64-encoded and are
     * decoded on the device, so a file containing quotes, dollars or newlines
     * cannot escape the argument position.
     */
    fun writeFile(path: String, relative: String, content: String): Out {
        outsideProject(relative)?.let { return it }
        // NO_WRAP keeps the base64 on one line, so it travels as a single quoted argument; the
        // closing wc -c reports the bytes actually written.
        val encoded = Base64.encodeToString(content.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        val cmd = "cd ${quote(path)} && mkdir -p ${quote(parentOf(relative))} && " +
            "printf %s ${quote(encoded)} | base64 -d > ${quote(relative)} && wc -c < ${quote(relative)}"
        return run(cmd, timeoutMs = 60_000L)
    }

    /**
     * A file that backup reported as NEW has no copy under the stamp, so cp fails here with a
     * non-zero exit.
     */
    fun restore(path: String, relative: String, stamp: String): Out =
        outsideProject(relative) ?: run(
            "cd ${quote(path)} && cp ${quote(".buddy-studio-backups/$stamp/$relative")} ${quote(relative)}",
            timeoutMs = 40_000L,
        )

    fun deleteCreated(path: String, relative: String): Out =
        outsideProject(relative) ?: run("cd ${quote(path)} && rm -f ${quote(relative)}", timeoutMs = 25_000L)

    /**
     * The semicolon lets git status run even when rev-parse fails. When HEAD resolves, its short
     * hash is the first line.
     */
    fun gitStatus(path: String): String =
        run(
            "cd ${quote(path)} && git rev-parse --short HEAD 2>/dev/null; " +
                "git status --porcelain 2>/dev/null | head -40",
            timeoutMs = 40_000L,
        ).stdout.trim()

    /** Files whose content mentions [term], case-insensitively. */
    fun grepFiles(path: String, term: String, limit: Int = 8): String {
        // term is quoted as one argument but grep still reads it as a basic regex. -l lists file
        // names only.
        val cmd = "cd ${quote(path)} && grep -ril --include='*.kt' --include='*.xml' --include='*.kts' " +
            "${quote(term)} . | grep -v '/build/' | sed 's|^\\./||' | head -$limit"
        return run(cmd, timeoutMs = 60_000L).stdout.trim()
    }

    /** A failed result when [relative] is absolute or climbs out of the project, otherwise null. */
    private fun outsideProject(relative: String): Out? {
        // Rejects blank, absolute and any whole ".." segment. For example, "app/../../x" is
        // refused, while "a..b/c" passes because only whole segments are compared.
        val escapes = relative.isBlank() || relative.startsWith("/") ||
            relative.split('/').any { it == ".." }
        return if (escapes) Out(ok = false, message = "Path must stay inside the project: $relative") else null
    }

    private fun parentOf(relative: String): String {
        val slash = relative.lastIndexOf('/')
        // slash <= 0 covers both no slash and a slash at index 0. For example, "app/src/A.kt"
        // gives "app/src" and "A.kt" gives ".".
        return if (slash <= 0) "." else relative.substring(0, slash)
    }

    /** Result of one shell command. */
    data class Out(
        val ok: Boolean,
        val stdout: String = "",
        val stderr: String = "",
        val exitCode: Int = -1,
        val message: String = "",
    ) {
        /**
         * trim drops the joining newline when either stream is empty.
         */
        fun combined(): String = (stdout + "\n" + stderr).trim()
    }
}
