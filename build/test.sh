#!/usr/bin/env bash
# Builds the app and runs its tests, with prosody (the XMPP server the tests log in to) started first.
set -euo pipefail
cd "$(dirname "$0")/.."
# prosody starts afresh, with no data of an earlier run, as on a new machine
bash stubs/prosody/start.sh fresh
mvn -B test
