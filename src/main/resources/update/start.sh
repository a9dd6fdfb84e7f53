#!/bin/sh
# hytale-launcher-version: 1
# Starts the server from the Server folder beside this script, passing on the arguments.
SCRIPT_DIR=$(cd "$(dirname "$0")" && pwd)
export SCRIPT_DIR
cd "$SCRIPT_DIR/Server" || exit 1
java -jar HytaleServer.jar "$@"
