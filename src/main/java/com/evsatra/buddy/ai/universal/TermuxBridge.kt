/*
 * Checks for Termux and its run-command permission, then hands a command to Termux's run-command
 * service as a `bash -lc` invocation and blocks the caller until a result broadcast arrives or the
 * timeout passes. `run` registers a one-off receiver under a unique action and wraps that action
 * in a PendingIntent for Termux to fire with its result bundle. The receiver's parsed Result comes
 * back through a one-slot array and a latch. `open` launches Termux for manual use, and
 * `shellQuote` prepares text to be appended to a command line.
 */
package com.evsatra.buddy.ai.universal

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Bridge to a local Termux installation for running CLI agents.
 *
 * Requires Termux configured with `allow-external-apps=true` and the user to grant
 * `com.termux.permission.RUN_COMMAND`.
 */
object TermuxBridge {

    const val PACKAGE = "com.termux"
    const val PERMISSION = "com.termux.permission.RUN_COMMAND"
    /**
     * Extra key of the bundle from which the receiver reads stdout, stderr and exitCode.
     */
    private const val RESULT_BUNDLE = "com.termux.RUN_COMMAND_RESULT_BUNDLE"

    /**
     * dispatched is false only when the command never reached Termux; exitCode stays -1 when no
     * result arrived or the bundle lacked one.
     */
    data class Result(
        val dispatched: Boolean,
        val stdout: String = "",
        val stderr: String = "",
        val exitCode: Int = -1,
        val message: String = "",
    )

    /**
     * getPackageInfo throws when the package is absent, and runCatching turns that into false.
     */
    fun installed(context: Context): Boolean = runCatching {
        context.packageManager.getPackageInfo(PACKAGE, 0); true
    }.getOrDefault(false)

    fun permissionGranted(context: Context): Boolean = runCatching {
        context.checkSelfPermission(PERMISSION) == PackageManager.PERMISSION_GRANTED
    }.getOrDefault(false)

    /**
     * Run [command] inside Termux and wait up to [timeoutMs] for the result.
     * The command line is handed to Termux as a single `bash -lc` string, so quote arguments.
     */
    fun run(context: Context, command: String, timeoutMs: Long = 25_000L): Result {
        if (!installed(context)) return Result(false, message = "Termux is not installed.")
        if (!permissionGranted(context)) {
            return Result(
                false,
                message = "Buddy does not hold $PERMISSION. Grant it in Android app permissions for Evsatra Buddy.",
            )
        }

        // The nanoTime suffix gives each call its own action, so a late broadcast from an earlier,
        // timed-out call does not match this call's filter.
        val action = "com.evsatra.buddy.TERMUX_RESULT_${System.nanoTime()}"
        val latch = CountDownLatch(1)
        // The receiver may run on another thread; it writes its Result here before counting down,
        // so the value is visible once await returns true.
        val holder = arrayOfNulls<Result>(1)

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                // A missing bundle still yields dispatched=true, with empty output and exitCode
                // -1.
                val bundle = intent?.getBundleExtra(RESULT_BUNDLE)
                holder[0] = Result(
                    dispatched = true,
                    stdout = bundle?.getString("stdout").orEmpty(),
                    stderr = bundle?.getString("stderr").orEmpty(),
                    exitCode = bundle?.getInt("exitCode", -1) ?: -1,
                )
                latch.countDown()
            }
        }
        // Exported so the broadcast Termux sends through the PendingIntent can arrive; registering
        // before startService means a fast reply is not missed.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(action),
            ContextCompat.RECEIVER_EXPORTED,
        )

        return try {
            // The request code derived from the action keeps PendingIntents of overlapping calls
            // apart. FLAG_MUTABLE lets Termux add its result extras when it fires the intent.
            val pending = PendingIntent.getBroadcast(
                context,
                action.hashCode(),
                Intent(action).setPackage(context.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )

            val intent = Intent().apply {
                setClassName(PACKAGE, "$PACKAGE.app.RunCommandService")
                this.action = "$PACKAGE.RUN_COMMAND"
                putExtra("$PACKAGE.RUN_COMMAND_PATH", "/data/data/$PACKAGE/files/usr/bin/bash")
                // The whole command is a single argument after -lc, so bash parses it in a login
                // shell; user text must be quoted first, for example with shellQuote.
                putExtra("$PACKAGE.RUN_COMMAND_ARGUMENTS", arrayOf("-lc", command))
                putExtra("$PACKAGE.RUN_COMMAND_WORKDIR", "/data/data/$PACKAGE/files/home")
                putExtra("$PACKAGE.RUN_COMMAND_BACKGROUND", false)
                putExtra("$PACKAGE.RUN_COMMAND_SESSION_ACTION", "0")
                putExtra("$PACKAGE.RUN_COMMAND_PENDING_INTENT", pending)
            }
            context.startService(intent)

            // Blocks the calling thread for up to timeoutMs.
            val finished = latch.await(timeoutMs, TimeUnit.MILLISECONDS)
            // With no stored result, the message reports the timeout in whole seconds: 25000 ms
            // gives 25s, and 1500 ms gives 1s through integer division.
            holder[0] ?: Result(
                true,
                message = if (finished) {
                    "Termux accepted the command but returned no result bundle."
                } else {
                    "Command dispatched; no result within ${timeoutMs / 1000}s."
                },
            )
        } catch (t: Throwable) {
            // Any throw from building the PendingIntent or starting the service is reported as not
            // dispatched, with the exception message or its class name.
            Result(
                false,
                message = "Termux could not be started: ${t.message ?: t.javaClass.simpleName}. " +
                    "Enable allow-external-apps in ~/.termux/termux.properties.",
            )
        } finally {
            // Unregister on the result path, the timeout path and the exception path alike.
            runCatching { context.unregisterReceiver(receiver) }
        }
    }

    /** Open Termux so the user can interact with a CLI agent manually. */
    fun open(context: Context): Boolean {
        // Returns false when the package manager gives no launch intent for Termux.
        val launch = context.packageManager.getLaunchIntentForPackage(PACKAGE) ?: return false
        // Required because the context need not be an Activity.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return runCatching {
            context.startActivity(launch)
            true
        }.getOrDefault(false)
    }

    /** Quote a value for safe inclusion in a single-quoted shell argument. */
    fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"
}
