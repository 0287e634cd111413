#!/usr/bin/env python3
"""Stand-in for the model servers the app talks to, on loopback only.

It stands in for a cloud model API (the OpenAI chat-completions wire, Anthropic's Messages wire and
Google Gemini's model list with its OpenAI-compatible path) and for a local Ollama daemon (its
native /api/tags and /api/chat plus its OpenAI-compatible /v1), answering only the endpoints and
fields the app sends and reads (ai/HttpJson.kt, ai/AiClient.kt, ai/AnthropicAdapter.kt,
ai/OpenAiAdapter.kt, ai/network/AIConnectorService.kt, ai/universal/*Adapter.kt, UHttp.kt and
UniversalDiscovery.kt).

    python3 stubs/model-server.py --port 18080 [--ollama 11434] [--key K]

--port and --ollama take a port or a comma list and may be repeated; every port is bound on
127.0.0.1. A --port serves the cloud wires:
    GET  /v1/models                        OpenAI list (Bearer key), or Anthropic's with x-api-key
    POST /v1/chat/completions              OpenAI chat, with tools and image_url content
    POST /v1/messages                      Anthropic Messages (x-api-key, anthropic-version)
    GET  /v1beta/models?key=K              Gemini model list
    GET  /v1beta/openai/models             Gemini's OpenAI-compatible list (Bearer key)
    POST /v1beta/openai/chat/completions   Gemini's OpenAI-compatible chat (Bearer key)
An --ollama port serves Ollama's wire: GET /api/tags, POST /api/chat, and /v1/models and
/v1/chat/completions as Ollama does. It answers no /api/tags on a --port, so the app's loopback
discovery tells the two kinds apart.

Each reply is computed from the request: it names the model and restates the last user message
(and counts the images sent with it). When tools are offered and the last user message reads
`call <tool> <json arguments>`, the reply is that tool call; once the tool's result comes back
after the call, the reply is text carrying that result. With --key, a request without that key
gets 401 with an error body in its wire's format. The model lists below are what this server has.
"""
import argparse
import json
import re
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from threading import Thread
from urllib.parse import parse_qs, urlsplit

OPENAI_MODELS = ["gpt-4o-mini", "gpt-4o", "text-embedding-3-small", "whisper-1"]
ANTHROPIC_MODELS = ["claude-3-5-sonnet-20241022", "claude-3-5-haiku-20241022"]
GEMINI_MODELS = [("gemini-1.5-flash", ["generateContent", "countTokens"]),
                 ("gemini-1.5-pro", ["generateContent", "countTokens"]),
                 ("text-embedding-004", ["embedContent"])]
OLLAMA_MODELS = ["llama3.1:latest", "qwen2.5:0.5b"]
ANTHROPIC_VERSIONS = {"2023-06-01", "2023-01-01"}
CALL = re.compile(r"^\s*call\s+(\S+)\s*(.*)$", re.S)


def reply_text(model, last_user, images):
    said = last_user.strip() or "(nothing)"
    extra = f" with {images} image(s)" if images else ""
    return f"{model} received{extra}: {said}"


def tool_call(tools, last_user):
    """(name, arguments) when the last user message asks for an offered tool, else None."""
    m = CALL.match(last_user or "")
    if not m or m.group(1) not in tools:
        return None
    try:  # the first JSON value; text the app appends after it (a network note) is left out
        args = json.JSONDecoder().raw_decode(m.group(2).strip() or "{}")[0]
    except ValueError:
        args = {"input": m.group(2)}
    return m.group(1), args


def called(messages, call_id):
    """The name of the tool the assistant called under [call_id], in either wire's form."""
    for m in messages:
        for c in m.get("tool_calls") or []:
            if c.get("id") == call_id:
                return c.get("function", {}).get("name")
        for b in m.get("content") if isinstance(m.get("content"), list) else []:
            if b.get("type") == "tool_use" and b.get("id") == call_id:
                return b.get("name")
    return call_id


class Handler(BaseHTTPRequestHandler):
    server_version = "model-server-stand-in/1"
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        print(f"{self.server.server_port} {self.command} {self.path} -> {fmt % args}", flush=True)

    # ---- plumbing ----
    def send_json(self, code, obj):
        data = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(n) or b"{}")

    def bearer(self):
        h = self.headers.get("Authorization", "")
        return h[7:].strip() if h.startswith("Bearer ") else ""

    def keyed(self, given):
        return not self.server.key or given == self.server.key

    def openai_denied(self):
        if self.keyed(self.bearer()):
            return False
        self.send_json(401, {"error": {"message": "Incorrect API key provided.", "type": "invalid_request_error",
                                       "param": None, "code": "invalid_api_key"}})
        return True

    def anthropic_denied(self):
        if not self.keyed(self.headers.get("x-api-key", "")):
            self.send_json(401, {"type": "error", "error": {"type": "authentication_error", "message": "invalid x-api-key"}})
            return True
        if self.headers.get("anthropic-version", "") not in ANTHROPIC_VERSIONS:
            self.send_json(400, {"type": "error", "error": {"type": "invalid_request_error",
                                                             "message": "anthropic-version: header is required and must be a known version"}})
            return True
        return False

    def not_found(self):
        self.send_json(404, {"error": {"message": f"Unknown path {self.command} {urlsplit(self.path).path}", "type": "not_found"}}
                       if not self.server.ollama else {"error": "404 page not found"})

    # ---- routes ----
    def do_GET(self):
        url = urlsplit(self.path)
        path = url.path.rstrip("/")
        if self.server.ollama:
            if path == "/api/tags":
                if not self.keyed(self.bearer()):
                    return self.send_json(401, {"error": "unauthorized"})
                return self.send_json(200, {"models": [{"name": m, "model": m} for m in OLLAMA_MODELS]})
            if path == "/v1/models":
                return self.openai_denied() or self.list_openai(OLLAMA_MODELS, "library")
            return self.not_found()
        if path == "/v1beta/models":
            if not self.keyed(parse_qs(url.query).get("key", [""])[0]):
                return self.send_json(401, {"error": {"code": 401, "message": "API key not valid. Please pass a valid API key.",
                                                      "status": "UNAUTHENTICATED"}})
            return self.send_json(200, {"models": [{"name": "models/" + n, "supportedGenerationMethods": g} for n, g in GEMINI_MODELS]})
        if path == "/v1beta/openai/models":
            return self.openai_denied() or self.list_openai(["models/" + n for n, _ in GEMINI_MODELS], "google")
        if path == "/v1/models":
            if "x-api-key" in self.headers:
                return self.anthropic_denied() or self.send_json(200, {"data": [{"id": m, "type": "model", "display_name": m} for m in ANTHROPIC_MODELS],
                                                                       "has_more": False})
            return self.openai_denied() or self.list_openai(OPENAI_MODELS, "stand-in")
        self.not_found()

    def do_POST(self):
        path = urlsplit(self.path).path.rstrip("/")
        req = self.body()  # read whole before any answer, so the kept-alive connection stays in step
        if self.server.ollama and path == "/api/chat":
            if not self.keyed(self.bearer()):
                return self.send_json(401, {"error": "unauthorized"})
            return self.ollama_chat(req)
        if path == "/v1/chat/completions" or (not self.server.ollama and path == "/v1beta/openai/chat/completions"):
            return self.openai_denied() or self.openai_chat(req)
        if not self.server.ollama and path == "/v1/messages":
            return self.anthropic_denied() or self.anthropic_messages(req)
        self.not_found()

    def list_openai(self, models, owner):
        self.send_json(200, {"object": "list", "data": [{"id": m, "object": "model", "owned_by": owner} for m in models]})

    def openai_chat(self, req):
        model = req.get("model", "")
        messages = req.get("messages", [])
        tools = {t.get("function", {}).get("name") for t in req.get("tools", [])}
        last = messages[-1] if messages else {}
        user = next((m for m in reversed(messages) if m.get("role") == "user"), {})
        content = user.get("content") or ""
        images = 0
        if isinstance(content, list):
            images = sum(1 for p in content if p.get("type") == "image_url")
            content = " ".join(p.get("text", "") for p in content if p.get("type") == "text")
        message = {"role": "assistant", "content": None}
        finish = "stop"
        call = tool_call(tools, content) if last.get("role") == "user" else None
        if last.get("role") == "tool":
            message["content"] = f"{model} got the result of {last.get('name') or called(messages, last.get('tool_call_id'))}: {last.get('content')}"
        elif call:
            message["tool_calls"] = [{"id": "call_" + uuid.uuid4().hex[:12], "type": "function",
                                      "function": {"name": call[0], "arguments": json.dumps(call[1])}}]
            finish = "tool_calls"
        else:
            message["content"] = reply_text(model, content, images)
        self.send_json(200, {"id": "chatcmpl-" + uuid.uuid4().hex[:12], "object": "chat.completion", "created": int(time.time()),
                             "model": model, "choices": [{"index": 0, "message": message, "finish_reason": finish}]})

    def anthropic_messages(self, req):
        model = req.get("model", "")
        messages = req.get("messages", [])
        tools = {t.get("name") for t in req.get("tools", [])}
        last = messages[-1] if messages else {}
        blocks = last.get("content") if isinstance(last.get("content"), list) else [{"type": "text", "text": last.get("content") or ""}]
        results = [b for b in blocks if b.get("type") == "tool_result"]
        text = " ".join(b.get("text", "") for b in blocks if b.get("type") == "text")
        images = sum(1 for b in blocks if b.get("type") == "image")
        call = tool_call(tools, text) if last.get("role") == "user" and not results else None
        if results:
            content = [{"type": "text", "text": f"{model} got the result of {called(messages, r.get('tool_use_id'))}: {r.get('content')}"} for r in results]
            stop = "end_turn"
        elif call:
            content = [{"type": "tool_use", "id": "toolu_" + uuid.uuid4().hex[:12], "name": call[0], "input": call[1]}]
            stop = "tool_use"
        else:
            content = [{"type": "text", "text": reply_text(model, text, images)}]
            stop = "end_turn"
        self.send_json(200, {"id": "msg_" + uuid.uuid4().hex[:12], "type": "message", "role": "assistant", "model": model,
                             "content": content, "stop_reason": stop})

    def ollama_chat(self, req):
        model = req.get("model", "")
        user = next((m for m in reversed(req.get("messages", [])) if m.get("role") == "user"), {})
        self.send_json(200, {"model": model, "created_at": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime()),
                             "message": {"role": "assistant", "content": reply_text(model, user.get("content") or "", len(user.get("images") or []))},
                             "done": True})


def serve(port, key, ollama):
    httpd = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    httpd.key, httpd.ollama = key, ollama
    print(f"{'ollama' if ollama else 'cloud'} wire on http://127.0.0.1:{httpd.server_port}", flush=True)
    return Thread(target=httpd.serve_forever, daemon=True)


def ports(values):
    return [int(p) for v in values or [] for p in v.split(",") if p.strip()]


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="Loopback stand-in for the model servers the app talks to.")
    parser.add_argument("--port", action="append", help="port(s) for the OpenAI, Anthropic and Gemini wires")
    parser.add_argument("--ollama", action="append", help="port(s) for Ollama's wire")
    parser.add_argument("--key", default="", help="refuse requests without this key (401)")
    a = parser.parse_args()
    threads = [serve(p, a.key, False) for p in ports(a.port)] + [serve(p, a.key, True) for p in ports(a.ollama)]
    if not threads:
        parser.error("give at least one --port or --ollama")
    for t in threads:
        t.start()
    for t in threads:
        t.join()
