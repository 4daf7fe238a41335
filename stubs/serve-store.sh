#!/usr/bin/env bash
# Store stand-in: a static file server that serves the sample store in
# stubs/store/ with Python's own http.server, standing in for the app's
# store server.
#
# Usage: bash stubs/serve-store.sh [port]     (default port 8080)
# Binds to 127.0.0.1 only and runs in the foreground; stop it with Ctrl-C.
set -euo pipefail
PORT="${1:-8080}"
exec python3 -m http.server "$PORT" --bind 127.0.0.1 --directory "$(dirname "$0")/store"
