#!/usr/bin/env python3
"""Stand-in for termux-engine's omni_gateway.py: the Omni gateway on 127.0.0.1, answering only the
paths and fields the app sends and reads (omni/OmniAIRouter.kt, omni/OmniTermux.kt, omni/OmniWork.kt
and the key vault in MainActivity). Every request needs "Authorization: Bearer <token>", else 401.

    GET  /v1/omni/providers      {"providers":[{"id","configured","needs_key","model"}]}
    POST /v1/omni/ask            {"prompt","providers":[ids or "all"]}
                                 -> {"answers":[{"provider","ok","text","error"}]}
    GET  /v1/omni/tools          {"tools":[{"id","label","why","kind","installed","version","provider",
                                            "default_model","manual","commands"}]}
    POST /v1/omni/tools/install  {"tool","confirm","model"} -> {"tool","installed","already_installed",
                                 "version","steps":[{"command","returncode","output"}],"model_pull",
                                 "commands","error","manual"}
    POST /v1/omni/tools/start    {"tool"} -> {"ok","reachable","url","pid","command","log","error"}

Settings live in ~/.evsatra-omni/omni.env (KEY=VALUE lines, see --keys-template): OMNI_PORT (8899),
one <PROVIDER>_API_KEY per cloud provider with its <PROVIDER>_BASE_URL and <PROVIDER>_MODEL, and the
local servers' OLLAMA_BASE_URL / LLAMA_CPP_BASE_URL. A cloud provider is configured when its key is
set, a local one when its server answers. The token is ~/.evsatra-omni/token, made on first use.
Tools install with Termux's pkg, found on $PREFIX/bin; without pkg the commands are returned unrun.

    python3 omni_gateway.py [--print-token | --keys-template]
"""
import json
import os
import secrets
import shutil
import subprocess
import sys
import time
import urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HOME = os.path.expanduser("~")
STATE = os.path.join(HOME, ".evsatra-omni")
ENV_FILE = os.path.join(STATE, "omni.env")
TOKEN_FILE = os.path.join(STATE, "token")
PREFIX = os.environ.get("PREFIX", "/data/data/com.termux/files/usr")
PATH = os.path.join(PREFIX, "bin") + os.pathsep + os.environ.get("PATH", "")

# id, wire, key needed, default base URL, default model
PROVIDERS = [
    ("ollama", "openai", False, "http://127.0.0.1:11434/v1", "llama3.2"),
    ("llama_cpp", "openai", False, "http://127.0.0.1:8080/v1", "local"),
    ("openai", "openai", True, "https://api.openai.com/v1", "gpt-4o-mini"),
    ("anthropic", "anthropic", True, "https://api.anthropic.com/v1", "claude-3-5-haiku-20241022"),
    ("gemini", "openai", True, "https://generativelanguage.googleapis.com/v1beta/openai", "gemini-1.5-flash"),
    ("xai", "openai", True, "https://api.x.ai/v1", "grok-2-latest"),
    ("perplexity", "openai", True, "https://api.perplexity.ai", "sonar"),
]

# id, label, why, kind, binary, version args, pkg name, provider, default model, serve command, manual
TOOLS = [
    ("python", "Python 3", "runs the gateway and Python tools", "runtime", "python3", ["--version"], "python", "", "", None, ""),
    ("node", "Node.js", "JavaScript tools and MCP servers", "runtime", "node", ["--version"], "nodejs", "", "", None, ""),
    ("cmake", "CMake", "builds native tools such as llama.cpp", "build", "cmake", ["--version"], "cmake", "", "", None, ""),
    ("ollama", "Ollama", "serves local models on loopback", "model-server", "ollama", ["--version"], "ollama", "ollama",
     "llama3.2", ["ollama", "serve"], "Pull a model before asking: ollama pull llama3.2"),
    ("llama_cpp", "llama.cpp server", "serves a GGUF model on loopback", "model-server", "llama-server", ["--version"],
     "llama-cpp", "llama_cpp", "local", ["llama-server", "--port", "8080"], "llama-server needs a GGUF model (-m file.gguf)"),
]


def settings():
    env = {}
    if os.path.exists(ENV_FILE):
        for line in open(ENV_FILE, encoding="utf-8"):
            if "=" in line and not line.lstrip().startswith("#"):
                k, v = line.split("=", 1)
                env[k.strip()] = v.strip().strip('"')
    return env


def token():
    os.makedirs(STATE, exist_ok=True)
    if not os.path.exists(TOKEN_FILE):
        with open(os.open(TOKEN_FILE, os.O_WRONLY | os.O_CREAT, 0o600), "w") as f:
            f.write(secrets.token_hex(16))
    return open(TOKEN_FILE, encoding="utf-8").read().strip()


def http(method, url, body=None, headers=None, timeout=60):
    data = json.dumps(body).encode() if body is not None else None
    req = urllib.request.Request(url, data=data, method=method, headers={"Content-Type": "application/json", **(headers or {})})
    with urllib.request.urlopen(req, timeout=timeout) as r:
        return json.loads(r.read() or b"{}")


def provider(pid, env):
    for p in PROVIDERS:
        if p[0] == pid:
            up = pid.upper()
            return {"id": pid, "wire": p[1], "needs_key": p[2], "key": env.get(up + "_API_KEY", ""),
                    "base": env.get(up + "_BASE_URL", p[3]).rstrip("/"), "model": env.get(up + "_MODEL", p[4])}
    return None


def configured(p):
    if p["needs_key"]:
        return bool(p["key"])
    try:
        http("GET", p["base"] + "/models", timeout=2)
        return True
    except Exception:
        return False


def ask_one(p, prompt):
    if p["wire"] == "anthropic":
        r = http("POST", p["base"] + "/messages", {"model": p["model"], "max_tokens": 1024,
                 "messages": [{"role": "user", "content": prompt}]},
                 {"x-api-key": p["key"], "anthropic-version": "2023-06-01"}, timeout=170)
        return "".join(b.get("text", "") for b in r.get("content", []))
    headers = {"Authorization": "Bearer " + p["key"]} if p["key"] else {}
    r = http("POST", p["base"] + "/chat/completions", {"model": p["model"],
             "messages": [{"role": "user", "content": prompt}]}, headers, timeout=170)
    return r["choices"][0]["message"]["content"] or ""


def tool_state(t):
    exe = shutil.which(t[4], path=PATH)
    version = ""
    if exe:
        out = subprocess.run([exe] + t[5], capture_output=True, text=True, timeout=20)
        version = (out.stdout or out.stderr).strip().splitlines()[0] if (out.stdout or out.stderr).strip() else ""
    return {"id": t[0], "label": t[1], "why": t[2], "kind": t[3], "installed": bool(exe), "version": version,
            "provider": t[7], "default_model": t[8], "manual": t[10], "commands": ["pkg install -y " + t[6]]}


def run(command):
    out = subprocess.run(["bash", "-c", command], capture_output=True, text=True, env={**os.environ, "PATH": PATH})
    return {"command": command, "returncode": out.returncode, "output": (out.stdout + out.stderr).strip()}


def install(req):
    t = next((t for t in TOOLS if t[0] == req.get("tool")), None)
    if t is None:
        return {"tool": req.get("tool", ""), "installed": False, "error": "unknown tool"}
    before = tool_state(t)
    reply = {"tool": t[0], "manual": t[10]}
    if before["installed"]:
        return {**reply, "installed": True, "already_installed": True, "version": before["version"]}
    if not req.get("confirm"):
        return {**reply, "installed": False, "error": "confirm is required", "commands": before["commands"]}
    if shutil.which("pkg", path=PATH) is None:
        return {**reply, "installed": False, "commands": before["commands"], "error": "pkg is not available in this shell"}
    reply["steps"] = [run(c) for c in before["commands"]]
    after = tool_state(t)
    if after["installed"] and req.get("model") and t[7] == "ollama":
        reply["model_pull"] = run("ollama pull " + req["model"])
    return {**reply, "installed": after["installed"], "already_installed": False, "version": after["version"]}


def start(req, env):
    t = next((t for t in TOOLS if t[0] == req.get("tool")), None)
    if t is None or t[9] is None:
        return {"ok": False, "error": "no server to start for " + str(req.get("tool"))}
    exe = shutil.which(t[4], path=PATH)
    if exe is None:
        return {"ok": False, "error": t[1] + " is not installed"}
    p = provider(t[7], env)
    url = p["base"].rsplit("/v1", 1)[0]
    log = os.path.join(STATE, t[0] + ".log")
    os.makedirs(STATE, exist_ok=True)
    proc = subprocess.Popen([exe] + t[9][1:], stdout=open(log, "ab"), stderr=subprocess.STDOUT, stdin=subprocess.DEVNULL,
                            env={**os.environ, "PATH": PATH, "OLLAMA_HOST": url.split("//", 1)[-1]}, start_new_session=True)
    for _ in range(40):
        if configured(p):
            return {"ok": True, "reachable": True, "url": url, "pid": proc.pid}
        time.sleep(0.25)
    return {"ok": proc.poll() is None, "reachable": False, "url": url, "pid": proc.pid, "command": " ".join(t[9]), "log": log,
            "error": "" if proc.poll() is None else t[1] + " exited with " + str(proc.returncode)}


class Handler(BaseHTTPRequestHandler):
    server_version = "omni-gateway-stand-in/1"

    def log_message(self, fmt, *args):
        print(f"{self.command} {self.path} -> {fmt % args}", flush=True)

    def send_json(self, code, obj):
        data = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def allowed(self):
        if self.headers.get("Authorization", "") == "Bearer " + token():
            return True
        self.send_json(401, {"error": "missing or wrong gateway token (omni_gateway.py --print-token)"})
        return False

    def do_GET(self):
        if not self.allowed():
            return
        env = settings()
        if self.path == "/v1/omni/providers":
            ps = [provider(p[0], env) for p in PROVIDERS]
            return self.send_json(200, {"providers": [{"id": p["id"], "configured": configured(p), "needs_key": p["needs_key"],
                                                       "model": p["model"]} for p in ps]})
        if self.path == "/v1/omni/tools":
            return self.send_json(200, {"tools": [tool_state(t) for t in TOOLS]})
        self.send_json(404, {"error": "unknown path " + self.path})

    def do_POST(self):
        req = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        if not self.allowed():
            return
        env = settings()
        if self.path == "/v1/omni/ask":
            wanted = req.get("providers") or ["all"]
            ids = [p[0] for p in PROVIDERS if configured(provider(p[0], env))] if "all" in wanted else wanted
            answers = []
            for pid in ids:
                p = provider(pid, env)
                if p is None or not configured(p):
                    answers.append({"provider": pid, "ok": False, "text": "",
                                    "error": "unknown provider" if p is None else "not configured (no key, or its server is down)"})
                    continue
                try:
                    answers.append({"provider": pid, "ok": True, "text": ask_one(p, req.get("prompt", "")), "error": ""})
                except Exception as e:
                    answers.append({"provider": pid, "ok": False, "text": "", "error": str(e)})
            return self.send_json(200, {"answers": answers})
        if self.path == "/v1/omni/tools/install":
            return self.send_json(200, install(req))
        if self.path == "/v1/omni/tools/start":
            return self.send_json(200, start(req, env))
        self.send_json(404, {"error": "unknown path " + self.path})


if __name__ == "__main__":
    if "--print-token" in sys.argv:
        print(token())
    elif "--keys-template" in sys.argv:
        os.makedirs(STATE, exist_ok=True)
        if not os.path.exists(ENV_FILE):
            with open(os.open(ENV_FILE, os.O_WRONLY | os.O_CREAT, 0o600), "w") as f:
                f.write("OMNI_PORT=8899\n" + "".join(f"# {p[0].upper()}_API_KEY=\n" for p in PROVIDERS if p[2]))
        print(ENV_FILE)
    else:
        token()
        port = int(settings().get("OMNI_PORT", "8899"))
        print(f"omni gateway on http://127.0.0.1:{port}", flush=True)
        ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
