"""Stand-in for the Buddy Termux intelligence engine's package (termux-engine/engine/): the HTTP
bridge on 127.0.0.1, the device and tool discovery, the task runner and the AI acquisition
pipeline. Every answer is computed from the request, this machine (tools on PATH, /proc/meminfo,
free storage), the local Ollama at $OLLAMA_HOST and the engine's own small state under
~/.evsatra-engine (token, registry.json, jobs.json, tasks.jsonl, ai/<id>/), plus the catalog it
ships (catalog.json). Frameworks (CrewAI, Swarm, AutoGen) are only reported as the imports find
them; tasks always run the native strategy.
"""
import hmac
import importlib.metadata
import importlib.util
import json
import os
import platform
import re
import shutil
import socket
import subprocess
import sys
import threading
import time
import urllib.error
import urllib.request
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

VERSION = "0.1-standin"
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
HOME = os.path.expanduser("~")
STATE = os.path.join(HOME, ".evsatra-engine")
LOCK = threading.RLock()

# The tools the engine looks for, the command it runs as evidence when a task names one, and what
# each is good for.
TOOLS = {
    "bash": (["bash", "--version"], ["shell"]),
    "python3": (["python3", "--version"], ["scripting"]),
    "git": (["git", "--version"], ["version control"]),
    "uname": (["uname", "-a"], ["system info"]),
    "ls": (["ls", "-la", HOME], ["files"]),
    "df": (["df", "-h", HOME], ["storage"]),
    "curl": (["curl", "--version"], ["http"]),
    "ollama": (["ollama", "--version"], ["local models"]),
    "clang": (["clang", "--version"], ["compiler"]),
    "make": (["make", "--version"], ["build"]),
    "node": (["node", "--version"], ["javascript"]),
}
FRAMEWORKS = {"crewai": "crewai", "swarm": "swarm", "autogen": "autogen"}
STRATEGY_FRAMEWORK = {"crew": "crewai", "swarm": "swarm", "autogen": "autogen"}


# ---------------------------------------------------------------------------------- state

def state_path(*parts):
    return os.path.join(STATE, *parts)


def load(name, default):
    try:
        with open(state_path(name)) as f:
            return json.load(f)
    except (OSError, ValueError):
        return default


def save(name, value):
    os.makedirs(STATE, exist_ok=True)
    tmp = state_path(name + ".tmp")
    with open(tmp, "w") as f:
        json.dump(value, f, indent=1)
    os.replace(tmp, state_path(name))


def catalog():
    with open(os.path.join(ROOT, "engine", "catalog.json")) as f:
        return json.load(f)


def log(text):
    print(time.strftime("%H:%M:%S"), text, flush=True)


# ------------------------------------------------------------------------------ discovery

def tool_report(name):
    cmd, caps = TOOLS[name]
    if shutil.which(cmd[0]) is None:
        return {"name": name, "available": False, "version": "", "capabilities": caps}
    version = ""
    if cmd[1] == "--version":
        first = run(cmd, timeout=10)["output"].strip().splitlines()[:1]
        version = re.sub(r"\s+", " ", first[0])[:60] if first else ""
    return {"name": name, "available": True, "version": version, "capabilities": caps}


def tools():
    return [tool_report(n) for n in TOOLS]


def ollama_url(path):
    host = os.environ.get("OLLAMA_HOST", "127.0.0.1:11434")
    return (host if host.startswith("http") else "http://" + host).rstrip("/") + path


def ollama(path, body=None, timeout=60):
    req = urllib.request.Request(ollama_url(path), data=None if body is None else json.dumps(body).encode(),
                                 headers={"Content-Type": "application/json"})
    with urllib.request.urlopen(req, timeout=timeout) as r:
        return json.loads(r.read() or b"{}")


def ollama_models():
    return [m.get("name", "") for m in ollama("/api/tags", timeout=4).get("models", [])]


def model():
    """The local model tasks reason with: the first the Ollama at $OLLAMA_HOST lists."""
    try:
        names = ollama_models()
    except (OSError, ValueError) as e:
        return {"provider": "ollama", "model": "", "detail": f"no model answered at {ollama_url('/api/tags')}: {e}"}
    if not names:
        return {"provider": "ollama", "model": "", "detail": f"Ollama at {ollama_url('')} has no model pulled"}
    return {"provider": "ollama", "model": names[0], "detail": f"{len(names)} model(s) at {ollama_url('')}: {', '.join(names)}"}


def chat(model_name, prompt, system=""):
    messages = ([{"role": "system", "content": system}] if system else []) + [{"role": "user", "content": prompt}]
    reply = ollama("/api/chat", {"model": model_name, "messages": messages, "stream": False}, timeout=240)
    return (reply.get("message") or {}).get("content", "")


def frameworks():
    out = {}
    for name, module in FRAMEWORKS.items():
        spec = importlib.util.find_spec(module)
        version = ""
        if spec is not None:
            try:
                version = importlib.metadata.version(name)
            except importlib.metadata.PackageNotFoundError:
                pass
        out[name] = {"available": spec is not None, "version": version,
                     "detail": "" if spec else f"No module named '{module}' for Python {platform.python_version()}"}
    return out


def hardware():
    unknown = []
    mem = {}
    try:
        with open("/proc/meminfo") as f:
            for line in f:
                key, value = line.split(":", 1)
                mem[key] = int(value.split()[0]) // 1024
    except OSError:
        unknown.append("ram")
    total, available = mem.get("MemTotal", 0), mem.get("MemAvailable", 0)
    budget = available * 6 // 10
    free = shutil.disk_usage(HOME).free // (1024 * 1024)
    release = ""
    if shutil.which("getprop"):
        release = run(["getprop", "ro.build.version.release"], timeout=5)["output"].strip()
    if not release:
        unknown.append("android release")
    unknown.append("gpu")
    termux = os.environ.get("TERMUX_VERSION", "")
    hw = {"machine": platform.machine(), "android": {"release": release}, "termux": bool(termux),
          "cpu_count": os.cpu_count() or 0,
          "ram": {"total_mb": total, "available_mb": available, "usable_budget_mb": budget},
          "storage": {"free_mb": free, "path": HOME}, "unknown": unknown}
    render = "\n".join([
        f"CPU: {hw['cpu_count']} core(s), {hw['machine']}",
        f"RAM: {total} MB total, {available} MB available; safe budget {budget} MB (60% of available)",
        f"Storage: {free} MB free under {HOME}",
        f"Termux: {termux or 'not detected'} · Python {platform.python_version()}",
        f"Not readable: {', '.join(unknown)}",
    ])
    return hw, render


# ------------------------------------------------------------------------------- commands

def run(cmd, stdin="", timeout=60, shell=False):
    started = time.time()
    try:
        p = subprocess.run(cmd, input=stdin, capture_output=True, text=True, timeout=timeout, cwd=HOME, shell=shell)
        out, code = (p.stdout + p.stderr), p.returncode
    except (OSError, subprocess.TimeoutExpired) as e:
        out, code = str(e), -1
    return {"output": out[-4000:], "exit_code": code, "ms": int((time.time() - started) * 1000)}


# ---------------------------------------------------------------------------------- tasks

def task(body):
    started = time.time()
    text = str(body.get("task", "")).strip()
    strategy = str(body.get("strategy") or "auto")
    approve = bool(body.get("approve_tools"))
    steps = max(1, int(body.get("max_steps") or 4))
    task_id = "task-" + uuid.uuid4().hex[:8]
    failures = []
    framework = STRATEGY_FRAMEWORK.get(strategy)
    if framework:
        info = frameworks()[framework]
        failures.append(f"{framework}: " + (info["detail"] if not info["available"] else
                                             "importable, but this engine runs only the native strategy") + "; ran native")
    used = "simple" if strategy == "simple" else "native"
    result = {"id": task_id, "ok": False, "strategy_used": used, "evidence": [], "answer": "", "error": ""}
    m = model()
    if not text:
        result["error"] = "the task is empty"
    elif not m["model"]:
        result["error"] = "no local model answers: " + m["detail"]
    else:
        words = set(re.findall(r"[a-z0-9]+", text.lower()))
        planned = [] if used == "simple" else [n for n in TOOLS if n in words and shutil.which(TOOLS[n][0][0])][:steps]
        for name in planned:
            if approve:
                r = run(TOOLS[name][0], timeout=30)
                result["evidence"].append({"tool": name, "ok": r["exit_code"] == 0, "exit_code": r["exit_code"],
                                           "output": r["output"], "skipped": ""})
            else:
                result["evidence"].append({"tool": name, "ok": False, "exit_code": -1, "output": "",
                                           "skipped": "tools were not approved for this task"})
        ran = [e for e in result["evidence"] if not e["skipped"]]
        prompt = text + "".join(f"\n\nOutput of {e['tool']} (exit {e['exit_code']}):\n{e['output']}" for e in ran)
        try:
            result["answer"] = chat(m["model"], prompt, "You are the Buddy engine on this device. Answer from the tool output given.")
            result["ok"] = bool(result["answer"].strip())
            result["error"] = "" if result["ok"] else f"{m['model']} returned an empty answer"
        except (OSError, ValueError) as e:
            result["error"] = f"{m['model']} did not answer: {e}"
        result["verification"] = {
            "strategy_used": used, "framework_failures": failures,
            "note": f"{len(planned)} tool(s) planned, {len(ran)} ran, {sum(1 for e in ran if e['ok'])} exited 0; "
                    f"the answer came from {m['model']} via {m['provider']}.",
        }
    result["ms"] = int((time.time() - started) * 1000)
    os.makedirs(STATE, exist_ok=True)
    with LOCK, open(state_path("tasks.jsonl"), "a") as f:
        f.write(json.dumps({"id": task_id, "task": text[:200], "ok": result["ok"], "ms": result["ms"]}) + "\n")
    return result


def tasks_recorded():
    try:
        with open(state_path("tasks.jsonl")) as f:
            return sum(1 for _ in f)
    except OSError:
        return 0


# ----------------------------------------------------------------------------- acquisition

def evaluate(entry, hw, models):
    """The catalog row for [entry] on this device: its verdict and the reasons behind it."""
    budget, free = hw["ram"]["usable_budget_mb"], hw["storage"]["free_mb"]
    reasons = []
    if hw["machine"] not in entry["arch"]:
        verdict = "unsupported"
        reasons.append(f"built for {', '.join(entry['arch'])}, this device is {hw['machine']}")
    elif entry["method"] == "ollama" and models is None:
        verdict = "missing_prerequisite"
        reasons.append(f"needs a local Ollama answering at {ollama_url('')}")
    elif entry["ram_mb"] > budget:
        verdict = "too_large"
        reasons.append(f"needs ~{entry['ram_mb']} MB RAM, the safe budget is {budget} MB")
    elif entry["size_mb"] > free:
        verdict = "no_storage"
        reasons.append(f"a {entry['size_mb']} MB download, {free} MB free")
    else:
        share = entry["ram_mb"] * 100 // max(budget, 1)
        verdict = "recommended" if share <= 50 else "fits" if share <= 80 else "tight"
        reasons.append(f"uses {share}% of the {budget} MB RAM budget")
    registered = load("registry.json", {}).get(entry["id"])
    row = {k: entry[k] for k in ("id", "name", "type", "tier", "summary", "size_mb", "ram_mb", "method", "source", "capabilities")}
    row.update(verdict=verdict, reasons=reasons, installed=registered is not None,
               status=registered["status"] if registered else "DISCOVERED")
    return row


def local_models():
    try:
        return ollama_models()
    except (OSError, ValueError):
        return None


def rows(kind=""):
    hw, _ = hardware()
    models = local_models()
    return [evaluate(e, hw, models) for e in catalog() if not kind or e["type"] == kind], hw


USABLE = ("recommended", "fits", "tight")


def plan(ids):
    all_rows, hw = rows()
    by_id = {r["id"]: r for r in all_rows}
    wanted = ids or [r["id"] for r in all_rows if r["verdict"] in USABLE and not r["installed"]]
    installable, blocked = [], []
    for i in wanted:
        r = by_id.get(i)
        if r is None:
            blocked.append({"id": i, "verdict": "unknown", "reasons": ["not in the catalog"]})
        elif r["installed"]:
            blocked.append({"id": i, "verdict": "installed", "reasons": [f"already registered ({r['status']})"]})
        elif r["verdict"] not in USABLE:
            blocked.append({"id": i, "verdict": r["verdict"], "reasons": r["reasons"]})
        else:
            installable.append(r)
    installable.sort(key=lambda r: r["size_mb"])
    return {
        "installable": [r["id"] for r in installable],
        "blocked": blocked,
        "needs_approval": [r["id"] for r in installable if r["size_mb"] >= 1024 or r["type"] == "llm"],
        "estimate": {"download_mb": sum(r["size_mb"] for r in installable), "count": len(installable),
                     "largest_mb": max([r["size_mb"] for r in installable], default=0)},
        "note": f"Measured: RAM budget {hw['ram']['usable_budget_mb']} MB, {hw['storage']['free_mb']} MB free. "
                "Planning downloads nothing; Install runs the pipeline.",
    }


def jobs():
    return load("jobs.json", {})


def put_job(job):
    with LOCK:
        all_jobs = jobs()
        all_jobs[job["id"]] = job
        save("jobs.json", all_jobs)


def verify(entry):
    """Runs the resource's own test; returns (ok, error, evidence)."""
    if entry["method"] == "ollama":
        prompt = "Reply with the word ready."
        started = time.time()
        try:
            text = chat(entry["source"], prompt)
        except (OSError, ValueError) as e:
            return False, f"{entry['source']} did not answer: {e}", {"model": entry["source"], "request": prompt, "error": str(e)}
        evidence = {"model": entry["source"], "request": prompt, "reply": text[:300], "ms": int((time.time() - started) * 1000)}
        return bool(text.strip()), "" if text.strip() else "empty reply", evidence
    sample = "alpha beta gamma\ndelta"
    r = run([sys.executable, state_path("ai", entry["id"], os.path.basename(entry["source"]))], stdin=sample, timeout=30)
    ok = r["exit_code"] == 0 and r["output"].startswith("words 4 · lines 2")
    evidence = {"command": f"{os.path.basename(entry['source'])} < sample", "input": sample, "output": r["output"].strip(),
                "exit_code": r["exit_code"], "expected": "words 4 · lines 2"}
    return ok, "" if ok else "the output did not match the expected counts", evidence


def pipeline(job, entry):
    def step(stage, text, ok=True):
        job["stage"] = stage
        job["log"].append({"stage": stage, "text": text, "ok": ok})
        put_job(job)
        if not ok:
            raise RuntimeError(text)

    home = state_path("ai", entry["id"])
    try:
        step("DISCOVER", f"{entry['name']}: {entry['method']} from {entry['source']}")
        hw, _ = hardware()
        row = evaluate(entry, hw, local_models())
        step("VALIDATE", f"{row['verdict']}: {'; '.join(row['reasons'])}", row["verdict"] in USABLE)
        if entry["method"] == "ollama":
            models = local_models() or []
            if entry["source"] in models:
                step("DOWNLOAD", f"the local Ollama holds {entry['source']}")
            elif shutil.which("ollama"):
                r = run(["ollama", "pull", entry["source"]], timeout=3600)
                step("DOWNLOAD", f"ollama pull {entry['source']}: exit {r['exit_code']} {r['output'][-300:]}", r["exit_code"] == 0)
            else:
                step("DOWNLOAD", f"{entry['source']} is not among the local Ollama's models ({', '.join(models) or 'none'}) "
                                 "and there is no ollama CLI here to pull it", False)
        else:
            os.makedirs(home, exist_ok=True)
            target = os.path.join(home, os.path.basename(entry["source"]))
            shutil.copyfile(os.path.join(ROOT, "engine", entry["source"]), target)
            step("INSTALL", f"copied {os.path.getsize(target)} bytes to {target}")
        os.makedirs(home, exist_ok=True)
        with open(os.path.join(home, "resource.json"), "w") as f:
            json.dump({"id": entry["id"], "method": entry["method"], "source": entry["source"], "at": time.time()}, f)
        step("CONFIGURE", f"wrote {os.path.join(home, 'resource.json')}")
        ok, error, evidence = verify(entry)
        step("TEST", json.dumps(evidence)[:400] if ok else f"{error}: {json.dumps(evidence)[:300]}", ok)
        with LOCK:
            registry = load("registry.json", {})
            registry[entry["id"]] = {
                "id": entry["id"], "name": entry["name"], "kind": entry["type"], "status": "VERIFIED",
                "adapter": entry["method"], "model": entry["source"] if entry["method"] == "ollama" else "",
                "version": "", "capabilities": entry["capabilities"], "available": True,
                "health": "test passed " + time.strftime("%Y-%m-%d %H:%M:%S"), "detail": entry["summary"],
            }
            save("registry.json", registry)
        step("REGISTER", f"{entry['id']} registered as a verified {entry['type']}")
        job["status"] = "succeeded"
    except Exception as e:  # the job records any failure; nothing is registered
        job["status"] = "failed"
        job["error"] = str(e)
    put_job(job)


def install(body):
    rid = str(body.get("id", "")).strip()
    entry = next((e for e in catalog() if e["id"] == rid), None)
    if entry is None:
        return 404, {"error": f"{rid} is not in the catalog"}
    hw, _ = hardware()
    row = evaluate(entry, hw, local_models())
    if row["verdict"] not in USABLE:
        return 409, {"error": f"{rid} is blocked on this device: {row['verdict']} ({'; '.join(row['reasons'])})"}
    if entry["size_mb"] >= 1024 and not body.get("allow_large"):
        return 409, {"error": f"{rid} is a {entry['size_mb']} MB download; downloads of 1 GB or more need allow_large"}
    job = {"id": "job-" + uuid.uuid4().hex[:8], "resource_id": rid, "status": "running", "stage": "DISCOVER",
           "error": "", "log": [], "started": time.time()}
    put_job(job)
    threading.Thread(target=pipeline, args=(job, entry), daemon=True).start()
    return 200, {"ok": True, "job": job}


def registered(rid):
    return load("registry.json", {}).get(rid)


def registry():
    resources = list(load("registry.json", {}).values())
    tools_out = [{"name": "ai_" + r["id"].replace(".", "_").replace("-", "_"),
                  "interaction": "chat" if r["kind"] == "llm" else "tool"} for r in resources if r["available"]]
    return {"resources": resources, "tools": tools_out}


def entry_for(rid):
    return next((e for e in catalog() if e["id"] == rid), None)


def test(rid):
    r = registered(rid)
    if r is None:
        return 404, {"error": f"{rid} is not in the registry"}
    ok, error, evidence = verify(entry_for(rid))
    with LOCK:
        reg = load("registry.json", {})
        reg[rid].update(available=ok, health=("test passed " if ok else "test failed ") + time.strftime("%Y-%m-%d %H:%M:%S"))
        save("registry.json", reg)
    return 200, {"ok": ok, "error": error, "evidence": evidence}


def remove(rid):
    if registered(rid) is None:
        return 404, {"error": f"{rid} is not in the registry"}
    home = state_path("ai", rid)
    files = sorted(os.listdir(home)) if os.path.isdir(home) else []
    shutil.rmtree(home, ignore_errors=True)
    evidence = {"deleted": [os.path.join(home, f) for f in files]}
    entry = entry_for(rid)
    if entry["method"] == "ollama":
        if shutil.which("ollama"):
            r = run(["ollama", "rm", entry["source"]], timeout=120)
            evidence["ollama_rm"] = {"exit_code": r["exit_code"], "output": r["output"][-300:]}
        else:
            evidence["model"] = f"{entry['source']} stays in the Ollama server: there is no ollama CLI here to remove it"
    with LOCK:
        reg = load("registry.json", {})
        reg.pop(rid, None)
        save("registry.json", reg)
    evidence["registry"] = f"{rid} removed; {len(reg)} resource(s) left"
    return 200, {"ok": True, "evidence": evidence}


def invoke(rid, prompt):
    r = registered(rid)
    if r is None or not r["available"]:
        return {"ok": False, "error": f"{rid} is not a verified, available resource", "interaction": "none" if r is None else "registered"}
    entry = entry_for(rid)
    started = time.time()
    if entry["method"] == "ollama":
        try:
            text = chat(entry["source"], prompt)
        except (OSError, ValueError) as e:
            return {"ok": False, "error": f"{entry['source']} did not answer: {e}", "interaction": "chat"}
        return {"ok": bool(text.strip()), "text": text, "error": "" if text.strip() else "empty reply", "adapter": "ollama",
                "interaction": "chat", "evidence": {"model": entry["source"], "ms": int((time.time() - started) * 1000)}}
    res = run([sys.executable, state_path("ai", rid, os.path.basename(entry["source"]))], stdin=prompt, timeout=60)
    return {"ok": res["exit_code"] == 0, "text": res["output"].strip(), "error": "" if res["exit_code"] == 0 else res["output"][-300:],
            "adapter": entry["method"], "interaction": "tool", "evidence": {"exit_code": res["exit_code"], "ms": res["ms"]}}


# ------------------------------------------------------------------------------------ http

class Handler(BaseHTTPRequestHandler):
    server_version = "evsatra-engine-standin/" + VERSION

    def log_message(self, fmt, *args):
        log(f"{self.command} {self.path} {fmt % args}")

    def send(self, code, obj):
        data = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorized(self):
        try:
            with open(state_path("token")) as f:
                token = f.read().strip()
        except OSError:
            token = ""
        given = self.headers.get("Authorization", "")
        given = given[7:].strip() if given.startswith("Bearer ") else ""
        if token and hmac.compare_digest(given, token):
            return True
        self.send(401, {"error": "missing or wrong bearer token" if token else "no pairing token in ~/.evsatra-engine/token"})
        return False

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        try:
            return json.loads(self.rfile.read(n) or b"{}")
        except ValueError:
            return {}

    def do_GET(self):
        if not self.authorized():
            return
        url = urlsplit(self.path)
        path = url.path.rstrip("/")
        if path == "/health":
            fw = frameworks()
            return self.send(200, {"ok": True, "version": VERSION, "python": platform.python_version(), "root": ROOT,
                                   "port": self.server.server_port,
                                   "tools_available": sum(1 for t in tools() if t["available"]),
                                   "model": model(), "frameworks": fw, "tasks": tasks_recorded()})
        if path == "/capabilities":
            return self.send(200, {"tools": tools(), "model": model()})
        if path == "/frameworks":
            return self.send(200, {"frameworks": frameworks()})
        if path == "/ai/hardware":
            hw, render = hardware()
            return self.send(200, {"hardware": hw, "render": render})
        if path == "/ai/catalog":
            found, hw = rows(parse_qs(url.query).get("type", [""])[0])
            return self.send(200, {"rows": found, "hardware": hw})
        if path == "/ai/registry":
            return self.send(200, registry())
        if path == "/ai/jobs":
            return self.send(200, {"jobs": sorted(jobs().values(), key=lambda j: j.get("started", 0), reverse=True)})
        if path.startswith("/ai/jobs/"):
            job = jobs().get(path.rsplit("/", 1)[1])
            return self.send(200, {"job": job}) if job else self.send(404, {"error": "no such job"})
        self.send(404, {"error": f"no path {path}"})

    def do_POST(self):
        if not self.authorized():
            return
        path = urlsplit(self.path).path.rstrip("/")
        body = self.body()
        if path == "/shutdown":
            # The port is let go before the answer, so an engine started on it right after can bind it
            # (shut down first: a close alone waits for serve_forever's poll to drop the socket).
            self.server.socket.shutdown(socket.SHUT_RDWR)
            self.server.socket.close()
            self.send(200, {"ok": True, "stopping": True})
            threading.Thread(target=self.server.shutdown, daemon=True).start()
            return
        if path == "/discover":
            found = [t["name"] for t in tools() if t["available"]]
            return self.send(200, {"ok": True, "tools_available": found, "model": model()})
        if path == "/task":
            return self.send(200, task(body))
        if path == "/ai/plan":
            return self.send(200, plan([str(i) for i in body.get("ids", [])]))
        if path == "/ai/install":
            return self.send(*install(body))
        if path.startswith("/ai/test/"):
            return self.send(*test(path.rsplit("/", 1)[1]))
        if path.startswith("/ai/remove/"):
            return self.send(*remove(path.rsplit("/", 1)[1]))
        if path.startswith("/ai/invoke/"):
            return self.send(200, invoke(path.rsplit("/", 1)[1], str(body.get("prompt", ""))))
        self.send(404, {"error": f"no path {path}"})


def serve(port):
    os.makedirs(STATE, exist_ok=True)
    httpd = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    with open(state_path("engine.pid"), "w") as f:
        f.write(str(os.getpid()))
    log(f"engine {VERSION} on 127.0.0.1:{port}, root {ROOT}, state {STATE}")
    try:
        httpd.serve_forever()
    finally:
        log("engine stopped")
        try:
            # Only its own pid: an engine restarted on the port may have written the file already.
            with open(state_path("engine.pid")) as f:
                if f.read().strip() == str(os.getpid()):
                    os.remove(state_path("engine.pid"))
        except OSError:
            pass
