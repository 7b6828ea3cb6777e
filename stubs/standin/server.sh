#!/bin/sh
# Starts the stand-in server (StandInServer.java beside this script; JDK 17, nothing to build).
# Example: stubs/standin/server.sh --version-number=2 --version=1.1.0 --apk=/tmp/app.apk [--port=18080]
exec java "$(dirname "$0")/StandInServer.java" "$@"
