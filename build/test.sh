#!/usr/bin/env bash
# Builds the app and runs its tests, with prosody (the XMPP server the tests log in to) started first.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/prosody/start.sh
mvn -B test
