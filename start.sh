#!/bin/bash
# The start command: starts the backoffice stand-in (stopped again on exit) and launches the app under
# Robolectric as Android would (src/test/java/cz/welrario/pos/StartApp.java): MyApplication, the launcher
# MainActivity and the screens it opens. Each screen's class and texts are printed, its PNG goes to target/screens/.
# Usage: ./start.sh [login|main|all]   (login: the sign-in screen; main: sign in and sync up to the cash desk;
# all: then every drawer entry and activity)
set -e
cd "$(dirname "$0")"
UNTIL=${1:-login}
case "$UNTIL" in login|main|all) ;; *) echo "usage: $0 [login|main|all]"; exit 2 ;; esac
stubs/backoffice/run.sh start
trap 'stubs/backoffice/run.sh stop' EXIT
rm -rf target/screens
mvn -B -q test -Dtest=StartApp -Dstart.until="$UNTIL" -Dsurefire.failIfNoSpecifiedTests=false ${MVN_ARGS:-}
