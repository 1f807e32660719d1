#!/bin/bash
# Stops the local test servers started by start-servers.sh. Safe when nothing is running.
set -eu
ROOT=$(cd "$(dirname "$0")/.." && pwd)
DIR=$ROOT/.servers
PG=/usr/lib/postgresql/15/bin

# stop_pid <pid file> <word in its command line>: end exactly that process, if still alive
stop_pid() {
  local pid
  [ -f "$1" ] || return 0
  pid=$(cat "$1")
  if [ -n "$pid" ] && grep -qa "$2" "/proc/$pid/cmdline" 2>/dev/null; then
    kill "$pid" 2>/dev/null || true
    for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    kill -9 "$pid" 2>/dev/null || true
  fi
  rm -f "$1"
}

stop_pid "$DIR/parse-server.pid" parse-server
stop_pid "$DIR/content-server.pid" content_server.py
if [ -x "$PG/pg_ctl" ] && [ -f "$DIR/pg/data/PG_VERSION" ] &&
   runuser -u postgres -- "$PG/pg_ctl" -D "$DIR/pg/data" status >/dev/null 2>&1; then
  runuser -u postgres -- "$PG/pg_ctl" -D "$DIR/pg/data" stop -m fast >/dev/null
fi
echo "servers stopped"
