#!/bin/bash
# Stand-in for termux-engine's omni-gateway.sh, the script OmniGatewayBoot runs through Termux
# (bash ~/evsatra/omni-gateway.sh start): start | stop | restart | status of omni_gateway.py beside
# it, in the background, its pid in ~/.evsatra-omni/gateway.pid and its output in gateway.log.
cd "$(dirname "$0")" || exit 1
STATE="$HOME/.evsatra-omni"
PID="$STATE/gateway.pid"
mkdir -p "$STATE"
running() { [ -f "$PID" ] && kill -0 "$(cat "$PID")" 2>/dev/null; }
start() {
    if running; then echo "omni gateway already running (pid $(cat "$PID"))"; return; fi
    setsid python3 omni_gateway.py >> "$STATE/gateway.log" 2>&1 < /dev/null &
    echo $! > "$PID"
    echo "omni gateway started (pid $!)"
}
stop() {
    if running; then kill "$(cat "$PID")"; echo "omni gateway stopped"; else echo "omni gateway not running"; fi
    rm -f "$PID"
}
case "${1:-status}" in
    start) start ;;
    stop) stop ;;
    restart) stop; start ;;
    status) if running; then echo "omni gateway running (pid $(cat "$PID"))"; else echo "omni gateway not running"; exit 1; fi ;;
    *) echo "usage: omni-gateway.sh start|stop|restart|status"; exit 2 ;;
esac
