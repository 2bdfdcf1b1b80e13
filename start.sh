#!/usr/bin/env bash
# Builds the project and starts the app under Robolectric (src/test/java/com/sunspotmix/torch/StartApp.java);
# `bash start.sh demo` starts the cleaner's demo program instead. Prints the texts on screen and writes target/start-*.png.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstart="${1:-app}"
