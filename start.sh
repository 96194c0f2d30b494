#!/usr/bin/env bash
# Starts the stand-in servers and runs the app in Robolectric from its launcher activity, reading
# keys from standard input and printing the screen after each (see README).
# Usage: bash start.sh [MAC] [MODEL]
set -eu
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
exec bash stubs/server/run.sh bash -c 'java $STUB_JVM_ARGS -Drobolectric.usePreinstrumentedJars=false \
    -Dmac="$0" -Dmodel="$1" -cp "target/test-classes:target/classes:target/aar/monitor/classes.jar:$(cat target/classpath.txt)" \
    org.junit.runner.JUnitCore eu.qualevel.atv.StartApp' "${1:-00:1a:79:00:00:01}" "${2:-Stand-in TV}"
