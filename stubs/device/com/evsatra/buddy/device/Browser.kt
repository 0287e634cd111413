package com.evsatra.buddy.device

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.nodes.FormElement
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowWebView
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

/**
 * Stands in for the WebView's engine, which Robolectric lacks (a shadow of every run, listed in
 * robolectric.properties): [loadUrl] fetches the page over HTTP off the UI thread
 * (following redirects and keeping cookies, as a browser does), parses it with jsoup, and reports
 * it to the WebViewClient as loaded (onPageStarted, onPageFinished with the page's title) or as
 * failed (onReceivedError). [evaluateJavascript] answers the scripts the app's browser engine runs
 * from the parsed page: the page text, the composer check, typing a prompt into the composer and
 * pressing send, and clicking or typing into an element. A click on a link loads it; a click on a
 * submit button submits its form over HTTP and loads the answer. Page scripts of its own are not
 * run; a script it does not know answers null, as a script without a result does.
 */
@Implements(WebView::class)
class Browser : ShadowWebView() {
    @RealObject
    private lateinit var web: WebView
    private var page: Document? = null
    private val main = Handler(Looper.getMainLooper())

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        load(url, null)
    }

    @Implementation
    override fun getTitle(): String? = page?.selectFirst("title")?.text()

    @Implementation
    override fun getUrl(): String? = page?.location() ?: super.getUrl()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        val answer = page?.let { answer(it, script) }
        main.post { callback?.onReceiveValue(if (answer == null) "null" else JSONObject.quote(answer)) }
    }

    private fun answer(doc: Document, script: String): String? {
        val args = Regex("(?s)\\}\\)\\((.*)\\)$").find(script)?.let { JSONArray("[" + it.groupValues[1] + "]") }
        val selectors = Regex("querySelector\\('((?:[^'\\\\]|\\\\.)*)'\\)").findAll(script).map { it.groupValues[1].replace(" i]", "]") }.toList()
        val host = Uri.parse(doc.location()).host
        return when {
            script.trim() == "document.body ? document.body.innerText : ''" -> doc.body()?.text().orEmpty()
            "'1|composer '" in script -> doc.selectFirst(selectors[0])?.let { "1|composer ${it.tagName()} on $host" } ?: "0|no textarea or editable field on $host"
            "insertText" in script && args != null -> {
                val composer = doc.selectFirst(selectors[0]) ?: return "ERROR: no composer on the page"
                if (composer.attr("contenteditable") == "true") composer.text(args.getString(0)) else composer.`val`(args.getString(0))
                val send = doc.selectFirst(selectors[1])
                if (send != null && !send.hasAttr("disabled")) { click(doc, send); "OK: pressed send" }
                else { composer.closest("form")?.let { submit(doc, it as FormElement) }; "OK: pressed Enter" }
            }
            "'OK: typed into '" in script && args != null -> {
                val (action, target, text) = List(3) { args.getString(it) }
                val e = runCatching { doc.selectFirst(target) }.getOrNull() ?: doc.select("a,button,input,textarea,select").firstOrNull { n ->
                    listOf(n.text(), n.attr("placeholder"), n.attr("name"), n.attr("aria-label"), if (n.attr("type") == "submit") n.`val`() else "")
                        .any { it.isNotEmpty() && it.contains(target, ignoreCase = true) }
                } ?: return "ERROR: nothing on the page matches $target"
                if (action == "type") { e.`val`(text); "OK: typed into $target" } else { click(doc, e); "OK: clicked $target" }
            }
            else -> null
        }
    }

    /** A link loads its target; a submit button (or submit input) submits its form. */
    private fun click(doc: Document, e: Element) {
        if (e.tagName() == "a" && e.hasAttr("href")) return load(e.absUrl("href"), null)
        val submits = (e.tagName() == "button" && e.attr("type").ifEmpty { "submit" } == "submit") || (e.tagName() == "input" && e.attr("type") == "submit")
        if (submits) (e.closest("form") as? FormElement)?.let { submit(doc, it) }
    }

    private fun submit(doc: Document, form: FormElement) {
        val body = form.formData().joinToString("&") { URLEncoder.encode(it.key(), "UTF-8") + "=" + URLEncoder.encode(it.value(), "UTF-8") }
        val action = form.absUrl("action").ifEmpty { doc.location() }
        if (form.attr("method").equals("post", true)) load(action, body) else load(action.substringBefore('?') + "?" + body, null)
    }

    /** Fetches [url] (POSTing [form] when given) off the UI thread, then reports the page to the client on it. */
    private fun load(url: String, form: String?) {
        thread(isDaemon = true) {
            val result = runCatching { fetch(url, form) }
            main.post {
                val client = webViewClient ?: return@post
                result.onSuccess { (location, html) ->
                    page = Jsoup.parse(html, location)
                    client.onPageStarted(web, location, null)
                    client.onPageFinished(web, location)
                }.onFailure { e ->
                    client.onReceivedError(web, object : WebResourceRequest {
                        override fun getUrl() = Uri.parse(url)
                        override fun isForMainFrame() = true
                        override fun isRedirect() = false
                        override fun hasGesture() = false
                        override fun getMethod() = if (form == null) "GET" else "POST"
                        override fun getRequestHeaders() = emptyMap<String, String>()
                    }, object : WebResourceError() {
                        override fun getErrorCode() = WebViewClient.ERROR_CONNECT
                        override fun getDescription() = e.toString()
                    })
                }
            }
        }
    }

    private fun fetch(start: String, form: String?): Pair<String, String> {
        var url = URL(start)
        var body = form
        repeat(10) {
            val c = url.openConnection() as HttpURLConnection
            c.instanceFollowRedirects = false
            c.connectTimeout = 10_000
            c.readTimeout = 120_000
            cookies.get(url.toURI(), emptyMap()).forEach { (k, v) -> v.forEach { c.addRequestProperty(k, it) } }
            body?.let { b ->
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                c.outputStream.use { it.write(b.toByteArray()) }
            }
            cookies.put(url.toURI(), c.headerFields)
            val next = c.getHeaderField("Location")
            if (c.responseCode / 100 == 3 && next != null) {
                url = URL(url, next)
                body = null
            } else {
                val html = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
                return url.toString() to html
            }
        }
        error("too many redirects from $start")
    }

    companion object {
        /** The cookie jar of every page window, as a browser profile keeps one. */
        private var cookies = CookieManager(null, CookiePolicy.ACCEPT_ALL)

        @Resetter
        @JvmStatic
        fun resetProfile() {
            ShadowWebView.reset()
            cookies = CookieManager(null, CookiePolicy.ACCEPT_ALL)
        }
    }
}
