#!/bin/sh
# Stand-in for termux-engine/run.sh: starts the engine stand-in (main.py) on $BUDDY_ENGINE_PORT
# (8791 when unset), appending its output to ~/.evsatra-engine/server.log, where Buddy's Log reads.
cd "$(dirname "$0")" || exit 1
mkdir -p "$HOME/.evsatra-engine"
exec python3 main.py --port "${BUDDY_ENGINE_PORT:-8791}" >> "$HOME/.evsatra-engine/server.log" 2>&1
