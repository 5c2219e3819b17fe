#!/usr/bin/env bash
# Starts the stand-in server, then the app through the launcher against it.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-8090}
mvn -B -q test-compile
mvn -B -q exec:java -Dexec.mainClass=com.ts.transer.server.StandInServer -Dexec.classpathScope=test -Dexec.args="$port" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; do sleep 1; done
mvn -B -q test -Dtest=Launcher -Dtranser.api.url=http://127.0.0.1:$port/
