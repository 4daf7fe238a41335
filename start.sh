#!/usr/bin/env bash
# Starts the store stand-in (stubs/serve-store.sh on 127.0.0.1:8080), then the app from its
# launcher under Robolectric: prints what the screen shows and saves target/launcher.png.
set -euo pipefail
cd "$(dirname "$0")"
set -m
bash stubs/serve-store.sh 8080 > /dev/null 2>&1 &
STORE=$!
set +m
trap 'kill -- -$STORE 2>/dev/null' EXIT
mvn -q test-compile exec:java -Dexec.mainClass=com.bravano.vvportal.RunLauncher -Dexec.classpathScope=test
