/*
 * Connects a universal target to a web chat page. It prefers Buddy's in-app BrowserEngine window
 * and falls back to the user's own browser through an ACTION_VIEW intent. probe loads the URL and
 * looks for a message composer, which decides between AUTHORIZED_BROWSER with the CHAT capability
 * and plain OS_HANDOFF. call reuses or opens the window, types the prompt through chatSend and
 * returns the page's reply. handoff copies the prompt to the clipboard before opening the page.
 * BrowserEngine results are plain strings: an "OK" prefix means success, and a line starting with
 * "Title: " names the loaded page.
 */
package com.evsatra.buddy.ai.universal

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import com.evsatra.buddy.browser.BrowserEngine
import java.net.URI

/**
 * Drives a webpage through Buddy's own BrowserEngine window.
 *
 * It authenticates nothing: the user signs in inside the window, and Buddy types the prompt
 * into the page and reads the newest reply. Without the in-app browser (no overlay
 * permission) it falls back to opening the URL in the user's browser with the prompt on the
 * clipboard.
 */
class BrowserSessionAdapter(
    private val context: Context,
    private val browser: BrowserEngine?,
) : UniversalAdapter {
    override val id = "browser"
    override val label = "Browser session"
    override val environment = UniversalEnvironment.BROWSER_SESSION

    override fun probe(target: UniversalTarget): ProbeOutcome {
        val url = target.url.trim()
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return ProbeOutcome(
                ok = false,
                level = IntegrationLevel.OS_HANDOFF,
                message = "No https URL is stored.",
            )
        }
        // Timing covers only navigation, so latencyMs and the "in N ms" text exclude the composer
        // inspection that follows.
        val started = SystemClock.elapsedRealtime()
        // With no browser, the elvis yields an empty string, which fails the "OK" check below and
        // always routes to the external-browser fallback.
        val opened = browser?.navigate(url, timeoutMs = 25_000) ?: ""
        val elapsed = SystemClock.elapsedRealtime() - started

        if (!opened.startsWith("OK")) {
            // No overlay permission, or the page would not load in a WebView. Fall back to
            // the real browser so the user is not stranded; prompt handoff still works
            // through the clipboard.
            if (openExternally(url)) {
                // An external open still reports ok, but with only HANDOFF, since Buddy can
                // neither type into nor read the user's own browser.
                return ProbeOutcome(
                    ok = true,
                    level = IntegrationLevel.OS_HANDOFF,
                    message =
                        "Opened in your browser. Buddy's in-app browser is unavailable " +
                            "(${opened.take(160)}); grant the overlay permission in Setup to " +
                            "use its own window. Prompt handoff uses the clipboard.",
                    endpoint = url,
                    capabilities = listOf(UniversalCapability.HANDOFF),
                    latencyMs = elapsed,
                )
            }
            return ProbeOutcome(
                ok = false,
                level = IntegrationLevel.OS_HANDOFF,
                message = "No browser could open $url: ${opened.take(200)}",
                latencyMs = elapsed,
            )
        }

        // Uses the first navigate line that starts with "Title: ". When there is none, the
        // messages below show the URL instead through ifBlank.
        val title =
            opened.lineSequence().firstOrNull { it.startsWith("Title: ") }?.removePrefix("Title: ")
                ?: ""
        // Inspect the page just opened for a message composer.
        val ready = browser?.chatReady()
        // CHAT is added only when a composer is found. The level stays AUTHORIZED_BROWSER either
        // way, so a page still waiting for sign-in reports ok and asks the user to test again.
        val callable = ready != null && ready.composer
        val caps = buildList {
            add(UniversalCapability.WEB)
            add(UniversalCapability.HANDOFF)
            if (callable) add(UniversalCapability.CHAT)
        }
        return ProbeOutcome(
            ok = true,
            level = IntegrationLevel.AUTHORIZED_BROWSER,
            message =
                if (ready != null && ready.composer) {
                    "Loaded ${title.ifBlank { url }} in Buddy's own browser window in " +
                        "${elapsed} ms. ${ready.detail}. Buddy types the prompt into this page " +
                        "and reads the newest reply; your sign-in stays in this window."
                } else {
                    "Loaded ${title.ifBlank { url }} in Buddy's own browser window in " +
                        "${elapsed} ms, but no message composer was found: " +
                        "${ready?.detail ?: "the page could not be inspected"}. Sign in inside " +
                        "this window, then press Test."
                },
            endpoint = url,
            capabilities = caps,
            latencyMs = elapsed,
        )
    }

    override fun call(target: UniversalTarget, prompt: String, system: String): CallOutcome {
        val started = SystemClock.elapsedRealtime()
        // Unlike probe and handoff, call has no external fallback, because a reply could not be
        // read from the user's browser.
        val win =
            browser
                ?: return CallOutcome(
                    ok = false,
                    message =
                        "Buddy's in-app browser is unavailable. Grant the overlay permission in " +
                            "Setup, then connect this session again."
                )
        val url = target.url.trim()
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return CallOutcome(ok = false, message = "No https URL is stored for this session.")
        }

        // Navigate only when the window is closed or shows another host, so an open
        // session on the same site keeps its state.
        val targetHost = runCatching { URI(url).host }.getOrNull()
        val openHost = runCatching { URI(win.currentUrl()).host }.getOrNull()
        if (!win.isOpen() || targetHost == null || openHost != targetHost) {
            val opened = win.navigate(url, timeoutMs = 25_000)
            if (!opened.startsWith("OK")) {
                // Strips the "ERROR: " prefix so the message does not repeat it, and caps the
                // engine text at 300 characters.
                return CallOutcome(
                    ok = false,
                    message = "Could not open the session: ${opened.removePrefix("ERROR: ").take(300)}",
                    latencyMs = SystemClock.elapsedRealtime() - started,
                )
            }
        }

        val ready = win.chatReady()
        if (!ready.composer) {
            return CallOutcome(
                ok = false,
                message =
                    "No message composer on the page: ${ready.detail}. Sign in inside Buddy's " +
                        "browser window, then try again.",
                latencyMs = SystemClock.elapsedRealtime() - started,
            )
        }
        // elapsed is measured after this line, so it covers navigation, inspection and the wait
        // for the page's reply.
        val reply = win.chatSend(prompt)
        val elapsed = SystemClock.elapsedRealtime() - started
        if (!reply.ok) {
            return CallOutcome(
                ok = false,
                message = reply.message.ifBlank { "the page did not return a reply" },
                latencyMs = elapsed,
            )
        }
        // model carries the target host rather than a model name. It is empty when the URL's host
        // could not be parsed.
        return CallOutcome(
            ok = true,
            text = reply.text,
            message = reply.message,
            model = targetHost ?: "",
            latencyMs = elapsed,
        )
    }

    override fun handoff(target: UniversalTarget, prompt: String): String {
        val url = target.url.trim()
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return "ERROR: no https URL is stored for this session."
        }
        // The clipboard copy comes before any navigation, so the prompt is already on the
        // clipboard even when both ways of opening the page fail.
        copyToClipboard(context, prompt)
        val opened = browser?.navigate(url, timeoutMs = 25_000) ?: ""
        if (opened.startsWith("OK")) {
            val title =
                opened.lineSequence().firstOrNull { it.startsWith("Title: ") }
                    ?.removePrefix("Title: ") ?: ""
            return "OK: opened ${title.ifBlank { url }} in Buddy's browser and copied the request " +
                "to the clipboard. Paste it into the site's composer; the site's own session " +
                "answers, and Buddy only sees what you ask it to read."
        }
        // Reached when the in-app browser is missing or navigate did not return "OK"; the engine's
        // message, capped at 160 characters, explains why.
        if (openExternally(url)) {
            return "OK: opened $url in your browser and copied the request. Buddy's in-app " +
                "browser was unavailable: ${opened.take(160)}"
        }
        return "ERROR: no browser could open $url."
    }

    /**
     * Returns false instead of throwing when no activity handles the VIEW intent or startActivity
     * fails. FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a context that is
     * not an Activity.
     */
    private fun openExternally(url: String): Boolean {
        val intent =
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return runCatching {
            context.startActivity(intent)
            true
        }
            .getOrDefault(false)
    }
}
