#!/usr/bin/env python3
"""Stand-in for the Buddy Termux intelligence engine (termux-engine/main.py), which Buddy pairs with
and starts in Termux (engine/TermuxEngine.kt). Python 3 standard library only.

    python3 main.py --port 8791        (run.sh does this with $BUDDY_ENGINE_PORT)

It serves, on 127.0.0.1 only, the paths and fields TermuxEngine, EngineClient, EngineCaps,
EngineHealth, DeviceProfile, CatalogView, AiRegistryView, AcquirePlan and InstallJob call and read,
and refuses every request whose bearer token is not the one pairing wrote to
~/.evsatra-engine/token. Its local model is an Ollama server at $OLLAMA_HOST (127.0.0.1:11434
when unset). The code is in engine/__init__.py.
"""
import argparse
import os

from engine import serve

if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="Buddy Termux engine stand-in")
    parser.add_argument("--port", type=int, default=int(os.environ.get("BUDDY_ENGINE_PORT", "8791")))
    serve(parser.parse_args().port)
