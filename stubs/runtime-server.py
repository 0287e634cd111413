#!/usr/bin/env python3
"""Stand-in for the agent runtime that runtime/RemoteRuntime.kt talks to: the optional desktop
service that drives a browser for the phone (the app names it tools/runtime/agent_runtime.py, which
is not in the project). Loopback only, Python 3 standard library, no browser engine: it fetches the
pages with urllib and works on their HTML, so a run's answer comes from the URL and steps it is sent.

    python3 stubs/runtime-server.py [--port 8787] [--token T]

    GET  /health -> {"ok": true, "runtime": ..., "browser": ...}
    POST /act    {"url", "steps": [...], "session", "screenshot"}
                 -> {"ok", "steps": [{"action", "ok", "detail"}], "finalUrl", "title", "text"}
                    and "error" when a step failed (the run stops at the first failing step)

Steps are objects with an "action":
    goto | open | navigate  {"url"}             fetch the page ("url" of /act is opened first)
    click                   {"text" | "selector"} follow the link (or press the form button) whose
                                                  text contains it; "#id" matches an id
    type | fill             {"selector", "text"} set a form field by name, id or placeholder
                                                  ("#id" and "[name=q]" are accepted)
    submit                  {}                   send the form holding the typed fields
    read | extract | text   {}                   report the page's text
    wait                    {"ms"}               sleep, at most 5 s
    screenshot              {}                   fails: there is no renderer here
Only http(s) URLs on loopback (127.0.0.1, localhost, ::1) are opened. With --token a request
without "Authorization: Bearer T" gets 401. Each run starts on a fresh page; "session" keeps nothing.
Port 0 picks a free port; the first line printed names the address.
"""
import argparse
import json
import re
import time
from html.parser import HTMLParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlencode, urljoin, urlsplit
from urllib.request import Request, urlopen

LOOPBACK = {"127.0.0.1", "localhost", "::1"}
BLOCKS = {"p", "div", "br", "li", "tr", "h1", "h2", "h3", "h4", "h5", "h6", "section", "article", "form", "table", "ul", "ol"}


class Page(HTMLParser):
    """Title, visible text, links and forms of one HTML page."""

    def __init__(self, url, html):
        super().__init__(convert_charrefs=True)
        self.url, self.title, self.parts, self.links, self.forms = url, "", [], [], []
        self._skip, self._in_title, self._link, self._button = 0, False, None, None
        self.feed(html)
        self.text = re.sub(r"[ \t]*\n\s*", "\n", re.sub(r"[ \t\r\f\v]+", " ", "".join(self.parts))).strip()

    def handle_starttag(self, tag, attrs):
        a = {k: v or "" for k, v in attrs}
        if tag in ("script", "style"):
            self._skip += 1
        elif tag == "title":
            self._in_title = True
        elif tag == "a":
            self._link = {"href": a.get("href", ""), "id": a.get("id", ""), "text": ""}
        elif tag == "form":
            self.forms.append({"action": a.get("action", ""), "method": a.get("method", "get").lower(), "fields": [], "buttons": []})
        elif tag in ("input", "textarea", "select") and self.forms:
            kind = a.get("type", "text").lower()
            if kind in ("submit", "button"):
                self.forms[-1]["buttons"].append({"text": a.get("value", "Submit"), "id": a.get("id", "")})
            else:
                self.forms[-1]["fields"].append({"name": a.get("name", ""), "id": a.get("id", ""),
                                                 "placeholder": a.get("placeholder", ""), "value": a.get("value", "")})
        elif tag == "button" and self.forms:
            self._button = {"text": "", "id": a.get("id", "")}
        if tag in BLOCKS:
            self.parts.append("\n")

    def handle_endtag(self, tag):
        if tag in ("script", "style"):
            self._skip = max(0, self._skip - 1)
        elif tag == "title":
            self._in_title = False
        elif tag == "a" and self._link is not None:
            self.links.append(self._link)
            self._link = None
        elif tag == "button" and self._button is not None:
            self.forms[-1]["buttons"].append(self._button)
            self._button = None
        if tag in BLOCKS:
            self.parts.append("\n")

    def handle_data(self, data):
        if self._skip:
            return
        if self._in_title:
            self.title += data.strip()
            return
        for open_ in (self._link, self._button):
            if open_ is not None:
                open_["text"] += data
        self.parts.append(data)


def fetch(url, data=None):
    parts = urlsplit(url)
    if parts.scheme not in ("http", "https") or (parts.hostname or "") not in LOOPBACK:
        raise ValueError(f"this stand-in opens only loopback http(s) pages, not {url}")
    with urlopen(Request(url, data=data, headers={"User-Agent": "runtime-server-stand-in/1"}), timeout=20) as r:
        html = r.read().decode(r.headers.get_content_charset() or "utf-8", "replace")
        return Page(r.geturl(), html)


def matches(item, key):
    """Does [item] (link, field or button) answer to [key]: "#id", "[name=x]", or a text/name fragment."""
    key = (key or "").strip()
    if not key:
        return False
    if key.startswith("#"):
        return item.get("id") == key[1:]
    m = re.search(r"\[name=['\"]?([^'\"\]]+)", key)
    if m:
        return item.get("name") == m.group(1)
    low = key.lower().removeprefix("text=")
    return any(low == (item.get(k) or "").lower() for k in ("name", "id")) or \
        any(low in (item.get(k) or "").lower() for k in ("text", "placeholder", "href") if item.get(k))


class Run:
    """One /act request: the page it is on and the fields typed so far."""

    def __init__(self):
        self.page, self.typed = None, {}

    def open(self, url, data=None):
        self.page, self.typed = fetch(url, data), {}
        return f"{self.page.title or '(untitled)'} — {len(self.page.text)} characters"

    def submit(self, form):
        fields = {f["name"]: self.typed.get(f["name"], f["value"]) for f in form["fields"] if f["name"]}
        target = urljoin(self.page.url, form["action"] or self.page.url)
        if form["method"] == "post":
            return self.open(target, urlencode(fields).encode())
        return self.open(target.split("?")[0] + "?" + urlencode(fields))

    def step(self, s):
        action = (s.get("action") or s.get("type") or "").lower()
        if action in ("goto", "open", "navigate"):
            return self.open(urljoin(self.page.url if self.page else "", s.get("url", "")))
        if self.page is None:
            raise ValueError("no page is open; start with a url or a goto step")
        key = s.get("text") or s.get("selector") or ""
        if action == "click":
            link = next((l for l in self.page.links if matches(l, key)), None)
            if link:
                return self.open(urljoin(self.page.url, link["href"]))
            form = next((f for f in self.page.forms if any(matches(b, key) for b in f["buttons"])), None)
            if form:
                return self.submit(form)
            raise ValueError(f"nothing to click matches {key!r}")
        if action in ("type", "fill"):
            field = next((f for form in self.page.forms for f in form["fields"] if matches(f, s.get("selector", ""))), None)
            if not field:
                raise ValueError(f"no field matches {s.get('selector', '')!r}")
            self.typed[field["name"]] = s.get("text", s.get("value", ""))
            return f"typed into {field['name'] or field['id']}"
        if action == "submit":
            form = next((f for f in self.page.forms if any(x["name"] in self.typed for x in f["fields"])), None) or \
                (self.page.forms[0] if self.page.forms else None)
            if not form:
                raise ValueError("the page has no form")
            return self.submit(form)
        if action in ("read", "extract", "text"):
            return self.page.text[:180]
        if action == "wait":
            time.sleep(min(float(s.get("ms", 500)), 5000) / 1000)
            return "waited"
        if action == "screenshot":
            raise ValueError("this stand-in has no renderer, so no screenshot")
        raise ValueError(f"unknown action {action!r}")


class Handler(BaseHTTPRequestHandler):
    server_version = "runtime-server-stand-in/1"

    def log_message(self, fmt, *args):
        print(f"{self.command} {self.path} -> {fmt % args}", flush=True)

    def send_json(self, code, obj):
        data = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def denied(self):
        if self.server.token and self.headers.get("Authorization", "") != "Bearer " + self.server.token:
            self.send_json(401, {"ok": False, "error": "missing or wrong bearer token"})
            return True
        return False

    def do_GET(self):
        if self.denied():
            return
        if urlsplit(self.path).path.rstrip("/") == "/health":
            return self.send_json(200, {"ok": True, "runtime": "runtime-server stand-in",
                                        "browser": "none: urllib fetch and HTML parsing, loopback pages only"})
        self.send_json(404, {"ok": False, "error": f"no route {self.path}"})

    def do_POST(self):
        if self.denied():
            return
        if urlsplit(self.path).path.rstrip("/") != "/act":
            return self.send_json(404, {"ok": False, "error": f"no route {self.path}"})
        try:
            req = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        except ValueError as e:
            return self.send_json(400, {"ok": False, "error": f"body is not JSON: {e}"})
        steps = ([{"action": "goto", "url": req["url"]}] if req.get("url") else []) + list(req.get("steps") or [])
        run, done, error = Run(), [], ""
        for i, s in enumerate(steps):
            s = s if isinstance(s, dict) else {"action": str(s)}
            try:
                done.append({"action": s.get("action", "step"), "ok": True, "detail": run.step(s)})
            except Exception as e:  # a failing step ends the run, as a browser runtime would
                done.append({"action": s.get("action", "step"), "ok": False, "detail": str(e)})
                error = f"step {i + 1} ({s.get('action', 'step')}) failed: {e}"
                break
        out = {"ok": not error, "steps": done}
        if error:
            out["error"] = error
        if run.page:
            out.update(finalUrl=run.page.url, title=run.page.title, text=run.page.text)
        self.send_json(200, out)


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="Loopback stand-in for the app's agent runtime.")
    parser.add_argument("--port", type=int, default=8787)
    parser.add_argument("--token", default="")
    a = parser.parse_args()
    httpd = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    httpd.token = a.token
    print(f"agent runtime on http://127.0.0.1:{httpd.server_port}", flush=True)
    httpd.serve_forever()
