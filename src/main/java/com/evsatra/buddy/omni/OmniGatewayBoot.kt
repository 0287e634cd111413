package com.evsatra.buddy.omni

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import com.evsatra.buddy.mesh.BuddyMesh

/**
 * Best-effort start of the Omni gateway through Termux's `RunCommandService`,
 * optionally when the phone boots.
 *
 * Termux only runs the command when `allow-external-apps = true` is set in
 * `~/.termux/termux.properties`, so a start request can be accepted and still
 * do nothing. Everything here degrades to text the caller can show the user.
 */
object OmniGatewayBoot {

    /**
     * These paths assume Termux's default install location.
     */
    private const val TERMUX = "com.termux"
    private const val RUN_COMMAND = "com.termux.RUN_COMMAND"
    private const val RUN_COMMAND_SERVICE = "com.termux.app.RunCommandService"
    private const val TERMUX_BASH = "/data/data/com.termux/files/usr/bin/bash"
    private const val TERMUX_HOME = "/data/data/com.termux/files/home"

    /** Default gateway script path inside Termux's home. */
    const val DEFAULT_SCRIPT = "/data/data/com.termux/files/home/evsatra/omni-gateway.sh"

    private const val PREFS = "evsatra_omni"
    private const val KEY_ENABLED = "gateway_autostart"
    private const val KEY_SCRIPT = "gateway_autostart_script"

    /**
     * Autostart is off until setEnabled(true) is called.
     */
    fun enabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ENABLED, false)

    fun setEnabled(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, value).apply()
    }

    /**
     * Never returns blank: a missing or blank stored value falls back to DEFAULT_SCRIPT.
     */
    fun script(context: Context): String =
        prefs(context).getString(KEY_SCRIPT, DEFAULT_SCRIPT)?.takeIf { it.isNotBlank() }
            ?: DEFAULT_SCRIPT

    fun setScript(context: Context, value: String) {
        prefs(context).edit().putString(KEY_SCRIPT, value.trim().ifBlank { DEFAULT_SCRIPT }).apply()
    }

    /**
     * Ask Termux to start the gateway. Returns a human-readable result describing
     * what happened, since the start can silently fail.
     */
    fun start(context: Context): String {
        val app = context.applicationContext
        val pm = app.packageManager
        // Checked first, so a missing Termux gets its own message instead of a failed service
        // lookup.
        runCatching { pm.getPackageInfo(TERMUX, 0) }.getOrNull()
            ?: return "ERROR: Termux is not installed, so Buddy cannot start the gateway. Install Termux, copy termux-engine/ to ~/evsatra and try again."
        val script = script(app)
        val intent = Intent(RUN_COMMAND).apply {
            setClassName(TERMUX, RUN_COMMAND_SERVICE)
            putExtra("com.termux.RUN_COMMAND_PATH", TERMUX_BASH)
            putExtra("com.termux.RUN_COMMAND_ARGUMENTS", arrayOf(script, "start"))
            putExtra("com.termux.RUN_COMMAND_WORKDIR", TERMUX_HOME)
            putExtra("com.termux.RUN_COMMAND_BACKGROUND", true)
            putExtra("com.termux.RUN_COMMAND_SESSION_ACTION", "0")
        }
        // A null result means no matching service; checking before startService lets the error
        // name the cause.
        val resolved = runCatching { pm.resolveService(intent, 0) }.getOrNull()
        if (resolved == null) {
            return "ERROR: Termux exposes no RunCommandService on this device. Update Termux, or use the Termux:Boot script instead."
        }
        // Any exception from startService is reported with its class and message instead of being
        // thrown.
        val result = runCatching { app.startService(intent) }.exceptionOrNull()
        if (result != null) {
            return "ERROR: Android refused the background start (${result.javaClass.simpleName}: ${result.message}). " +
                "Open Termux once, or install Termux:Boot, then try again."
        }
        return "Termux accepted the start request for $script.\n" +
            "It runs only with allow-external-apps = true in ~/.termux/termux.properties, " +
            "and after Termux has been opened once since the phone booted."
    }

    /**
     * Start the gateway and confirm it answers, rather than trusting that
     * an intent was delivered.
     */
    fun startAndVerify(
        context: Context,
        router: OmniAIRouter,
        waitMs: Long = 10_000,
    ): String {
        // The start result is not checked; polling runs regardless, so a gateway that was already
        // up still reports OK.
        val result = start(context)
        val deadline = System.currentTimeMillis() + waitMs
        // Blocks the caller with sleeps, so run it off the main thread; the default 10,000 ms
        // allows about 15 polls 700 ms apart.
        while (System.currentTimeMillis() < deadline) {
            if (router.gatewayProviders() != null) {
                return "OK: the gateway answered on 127.0.0.1:${router.port}.\n$result"
            }
            // An interrupt is swallowed here and does not end the wait early.
            runCatching { Thread.sleep(700) }
        }
        // Whole seconds only: 1,500 ms prints 1s.
        return "NOT RUNNING: nothing answered on 127.0.0.1:${router.port} within ${waitMs / 1000}s.\n" +
            "$result\n" +
            "No answer means it did not start; HTTP 401 means it is up and Buddy's token is wrong."
    }

    /**
     * Best-effort boot hook. Runs on a daemon thread and never throws.
     */
    fun boot(context: Context) {
        if (!enabled(context)) return
        val app = context.applicationContext
        // A daemon thread does not keep the process alive, and runCatching means a failure here is
        // never thrown.
        Thread {
            runCatching {
                val mesh = BuddyMesh.get(app)
                val result = startAndVerify(app, mesh.omni)
                // The result is cut to 400 chars for the log.
                Log.i("OmniGatewayBoot", result.take(400))
            }
        }.apply { isDaemon = true }.start()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
