#!/bin/bash
# Starts the local test servers (all bound to 127.0.0.1):
#   content server (stand-in for the download hosts, used as http proxy) on 18080,
#   PostgreSQL 15 (private cluster in .servers/pg) on 54329,
#   parse-server at http://127.0.0.1:1337/parse, seeded with the app's classes.
# Re-runnable: stops leftovers first. Stop with scripts/stop-servers.sh. Logs in .servers/.
set -eu
ROOT=$(cd "$(dirname "$0")/.." && pwd)
DIR=$ROOT/.servers
PG=/usr/lib/postgresql/15/bin
APP_ID=keepingquran CLIENT_KEY=keepingquran-client-key MASTER_KEY=keepingquran-master-key
URL=http://127.0.0.1:1337/parse
CONTENT_PORT=18080 PG_PORT=54329
fail() { echo "start-servers: $*" >&2; exit 1; }
port_busy() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
# wait_for <what> <url> <pid file>: bounded wait (~60 s) for the url to answer
wait_for() {
  for _ in $(seq 600); do
    curl -fsS -o /dev/null "$2" 2>/dev/null && return 0
    kill -0 "$(cat "$3")" 2>/dev/null || fail "$1 exited; see $DIR/logs"
    sleep 0.1
  done
  fail "$1 did not answer $2 within 60 s; see $DIR/logs"
}

"$ROOT/scripts/stop-servers.sh" >/dev/null
for p in $CONTENT_PORT $PG_PORT 1337; do
  if port_busy "$p"; then fail "port $p is already in use by another process"; fi
done

# installs, only when missing
command -v node >/dev/null && command -v npm >/dev/null || fail "node (>= 20.19) and npm are needed"
if [ ! -x "$ROOT/node_modules/.bin/parse-server" ]; then
  (cd "$ROOT" && npm ci --no-audit --no-fund) || fail "npm ci failed"
fi
if [ ! -x "$PG/initdb" ]; then
  DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql || fail "apt-get install postgresql failed"
fi

mkdir -p "$DIR/logs" "$DIR/pg"
chown postgres: "$DIR/pg"

# content server
python3 "$ROOT/stubs/content_server.py" "$CONTENT_PORT" </dev/null >"$DIR/logs/content-server.log" 2>&1 &
echo $! >"$DIR/content-server.pid"

# PostgreSQL
if [ ! -f "$DIR/pg/data/PG_VERSION" ]; then
  runuser -u postgres -- "$PG/initdb" -D "$DIR/pg/data" -U postgres --auth=trust -E UTF8 --locale=C.UTF-8 \
    >"$DIR/logs/initdb.log" 2>&1 || fail "initdb failed; see $DIR/logs/initdb.log"
fi
runuser -u postgres -- "$PG/pg_ctl" -D "$DIR/pg/data" -l "$DIR/pg/postgres.log" -w \
  -o "-p $PG_PORT -k $DIR/pg -c listen_addresses=127.0.0.1" start >/dev/null ||
  fail "PostgreSQL did not start; see $DIR/pg/postgres.log"
"$PG/psql" -h 127.0.0.1 -p "$PG_PORT" -U postgres -q -v ON_ERROR_STOP=1 \
  -c 'SET client_min_messages=warning' -c 'DROP DATABASE IF EXISTS parse WITH (FORCE)' -c 'CREATE DATABASE parse' || fail "could not recreate database parse"

# parse-server
"$ROOT/node_modules/.bin/parse-server" --appId "$APP_ID" --masterKey "$MASTER_KEY" --clientKey "$CLIENT_KEY" \
  --databaseURI "postgres://postgres@127.0.0.1:$PG_PORT/parse" --host 127.0.0.1 --port 1337 \
  --mountPath /parse --serverURL "$URL" --logsFolder "$DIR/logs" \
  </dev/null >"$DIR/logs/parse-server.out" 2>&1 &
echo $! >"$DIR/parse-server.pid"

wait_for "parse-server" "$URL/health" "$DIR/parse-server.pid"
wait_for "content server" "http://127.0.0.1:$CONTENT_PORT/page/1.png" "$DIR/content-server.pid"

# seed, with the master key
api() {
  curl -fsS -o /dev/null -X POST -H "X-Parse-Application-Id: $APP_ID" -H "X-Parse-Master-Key: $MASTER_KEY" \
    -H "Content-Type: application/json" -d "$2" "$URL/$1" || fail "seeding failed: POST $1 $2"
}
for c in translation DataBaseError DownLoadError PageError translate; do
  api "schemas/$c" "{\"className\":\"$c\"}"
done
for w in رحمة صبر علم نور; do
  api classes/translate "{\"wordes\":\"$w\",\"active\":true}"
done
api classes/translate '{"wordes":"شكر","active":false}'

echo "servers up: content http://127.0.0.1:$CONTENT_PORT (proxy), postgres 127.0.0.1:$PG_PORT, parse $URL"
