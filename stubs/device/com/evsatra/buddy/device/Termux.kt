package com.evsatra.buddy.device

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.concurrent.thread

/**
 * Plays Termux (com.termux) on the [Device]. [install] puts the package into the package manager
 * and grants the app com.termux.permission.RUN_COMMAND, with a folder of the run standing for
 * Termux's files directory /data/data/com.termux/files (home/ is ~, usr/ is $PREFIX). Each
 * com.termux.RUN_COMMAND service intent the app starts is handed to [run] by the Device: the
 * command runs in a local bash, with those paths mapped to the folder, HOME, PREFIX, TMPDIR and
 * TERMUX_VERSION set, and its stdout, stderr and exit code go back through the intent's
 * PendingIntent as Termux's result bundle (com.termux.RUN_COMMAND_RESULT_BUNDLE). $PREFIX/bin has
 * pkg, the stand-in stubs/termux-pkg/pkg, which installs ollama as the model stand-in. A runner run
 * gets Termux with -Dtermux=<folder>; without it Termux is not installed.
 */
object Termux {
    const val PACKAGE = "com.termux"
    const val PERMISSION = "com.termux.permission.RUN_COMMAND"
    private const val FILES = "/data/data/com.termux/files"

    /** The folder that stands for /data/data/com.termux/files; null while Termux is not installed. */
    var files: File? = null
        private set

    /** Installs Termux with [folder] as its files directory and grants the app RUN_COMMAND. */
    fun install(app: Application, folder: File) {
        files = folder.absoluteFile.also {
            File(it, "home").mkdirs(); File(it, "usr/tmp").mkdirs()
            // Termux's pkg: the stand-in stubs/termux-pkg/pkg on $PREFIX/bin, with the model stand-in its ollama serves.
            File("stubs/termux-pkg/pkg").copyTo(File(it, "usr/bin/pkg"), true).setExecutable(true)
            File("stubs/model-server.py").copyTo(File(it, "usr/libexec/model-server.py"), true)
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = PACKAGE
            applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
        })
        // Its RunCommandService, as OmniGatewayBoot resolves it before starting the gateway.
        ComponentName(PACKAGE, "$PACKAGE.app.RunCommandService").let {
            shadowOf(app.packageManager).addServiceIfNotPresent(it)
            shadowOf(app.packageManager).addIntentFilterForService(it, IntentFilter("$PACKAGE.RUN_COMMAND"))
        }
        shadowOf(app).grantPermissions(PERMISSION)
    }

    /** Removes Termux from the package manager; its commands are no longer run. */
    fun uninstall(app: Application) {
        files = null
        shadowOf(app.packageManager).deletePackage(PACKAGE)
    }

    /** Installs Termux when the run names its folder with -Dtermux. */
    fun installFromProperty(app: Application) {
        System.getProperty("termux")?.takeIf { it.isNotBlank() }?.let { install(app, File(it)) }
    }

    /** Whether [intent] is for Termux (a RUN_COMMAND to its RunCommandService). */
    fun handles(intent: Intent): Boolean = intent.component?.packageName == PACKAGE

    /** Runs [command] in a login shell in Termux's home, as the user types it in the Termux app, and returns what it printed. */
    fun shell(command: String): String {
        val root = files ?: error("Termux is not installed: start the run with -Dtermux=<folder>")
        val process = process(root, listOf("bash", "-lc", command), File(root, "home")).redirectErrorStream(true).start()
        return process.inputStream.bufferedReader().readText().also { process.waitFor() }.trim()
    }

    /** A process in Termux's environment: its HOME, PREFIX, TMPDIR and version. */
    private fun process(root: File, command: List<String>, workdir: File) = ProcessBuilder(command).directory(workdir.apply { mkdirs() })
        .redirectInput(File("/dev/null")).apply {
            environment()["HOME"] = File(root, "home").path
            environment()["PREFIX"] = File(root, "usr").path
            environment()["TMPDIR"] = File(root, "usr/tmp").path
            environment()["TERMUX_VERSION"] = "0.118.1"
        }

    /** Runs the command of a RUN_COMMAND [intent] and sends its result back, as Termux does. */
    fun run(app: Application, intent: Intent) {
        val root = files ?: return
        if (intent.action != "$PACKAGE.RUN_COMMAND") return
        fun mapped(path: String) = path.replace(FILES, root.path)
        val path = mapped(intent.getStringExtra("$PACKAGE.RUN_COMMAND_PATH") ?: return)
        val arguments = intent.getStringArrayExtra("$PACKAGE.RUN_COMMAND_ARGUMENTS").orEmpty().map(::mapped)
        val workdir = File(mapped(intent.getStringExtra("$PACKAGE.RUN_COMMAND_WORKDIR") ?: "$FILES/home"))
        @Suppress("DEPRECATION")
        val pending = intent.getParcelableExtra<PendingIntent>("$PACKAGE.RUN_COMMAND_PENDING_INTENT")
        // $PREFIX/bin/bash and the like are the host's own programs.
        val program = File(path).takeIf { it.canExecute() }?.path ?: "/bin/" + File(path).name
        thread(name = "termux-command") {
            val process = process(root, listOf(program) + arguments, workdir).start()
            var stderr = ""
            val errors = thread { stderr = process.errorStream.bufferedReader().readText() }
            val stdout = process.inputStream.bufferedReader().readText()
            val exitCode = process.waitFor()
            errors.join()
            val bundle = Bundle().apply {
                putString("stdout", stdout)
                putString("stderr", stderr)
                putInt("exitCode", exitCode)
            }
            pending?.send(app, Activity.RESULT_OK, Intent().putExtra("$PACKAGE.RUN_COMMAND_RESULT_BUNDLE", bundle))
        }
    }
}
