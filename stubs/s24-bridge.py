#!/usr/bin/env python3
"""Stand-in for termux-engine's s24_bridge.py, the S24 bridge on 127.0.0.1, answering only what
omni/S24Bridge.kt sends and reads. Its model is an Ollama server (the model stand-in's --ollama wire).

    GET  /health    {"version","model","ollama","tools"}; ollama tells whether the model server answers
    POST /evsatra   {"prompt","context":{"screen_text"}} -> {"ok","reply","model","s24_action","s24_payload"}
                    or {"ok":false,"error"}

The prompt (and the screen text, when sent) goes to the model with a system prompt asking for an
optional Galaxy action as {"s24_action": "...", "s24_payload": "..."}; the last such object in the
model's answer becomes s24_action / s24_payload ("none" when there is none).

    python3 s24-bridge.py [--port 8765] [--ollama http://127.0.0.1:11434] [--model qwen3]
"""
import argparse
import json
import re
import urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SYSTEM = ("You are Buddy's S24 bridge. Answer the user. To run one Galaxy AI surface, add "
          '{"s24_action": "interpreter|notes|gemini_voice|writing_assist", "s24_payload": "text"}.')
ACTION = re.compile(r'\{[^{}]*"s24_action"[^{}]*\}')


def ollama(method, path, body=None):
    req = urllib.request.Request(ARGS.ollama.rstrip("/") + path, method=method,
                                 data=json.dumps(body).encode() if body is not None else None,
                                 headers={"Content-Type": "application/json"})
    with urllib.request.urlopen(req, timeout=170) as r:
        return json.loads(r.read() or b"{}")


class Handler(BaseHTTPRequestHandler):
    server_version = "s24-bridge-stand-in/1"

    def log_message(self, fmt, *args):
        print(f"{self.command} {self.path} -> {fmt % args}", flush=True)

    def send_json(self, code, obj):
        data = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path != "/health":
            return self.send_json(404, {"ok": False, "error": "unknown path " + self.path})
        try:
            ollama("GET", "/api/tags")
            up = True
        except Exception:
            up = False
        self.send_json(200, {"version": "stand-in 1", "model": ARGS.model, "ollama": up,
                             "tools": "run_cmd, write_file, read_file, trigger_s24_ai"})

    def do_POST(self):
        req = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        if self.path != "/evsatra":
            return self.send_json(404, {"ok": False, "error": "unknown path " + self.path})
        prompt = str(req.get("prompt", "")).strip()
        if not prompt:
            return self.send_json(400, {"ok": False, "error": "prompt is required"})
        screen = (req.get("context") or {}).get("screen_text", "")
        user = prompt + ("\n\nScreen:\n" + screen if screen else "")
        try:
            answer = ollama("POST", "/api/chat", {"model": ARGS.model, "stream": False, "messages": [
                {"role": "system", "content": SYSTEM}, {"role": "user", "content": user}]})["message"]["content"]
        except Exception as e:
            return self.send_json(200, {"ok": False, "error": f"the model at {ARGS.ollama} did not answer: {e}"})
        try:
            action = json.loads(ACTION.findall(answer)[-1])
        except (IndexError, ValueError):
            action = {}
        self.send_json(200, {"ok": True, "reply": ACTION.sub("", answer).strip(), "model": ARGS.model,
                             "s24_action": action.get("s24_action", "none"), "s24_payload": action.get("s24_payload", "")})


if __name__ == "__main__":
    p = argparse.ArgumentParser(description="Loopback stand-in for the S24 bridge.")
    p.add_argument("--port", type=int, default=8765)
    p.add_argument("--ollama", default="http://127.0.0.1:11434")
    p.add_argument("--model", default="qwen3")
    ARGS = p.parse_args()
    print(f"s24 bridge on http://127.0.0.1:{ARGS.port}/evsatra", flush=True)
    ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler).serve_forever()
