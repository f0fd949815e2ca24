#!/usr/bin/env bash
# Start command: bash build/start.sh [user] [password] [server URL]
# Builds the app, starts the XSI/config stand-in (stopped at the end) and prosody, and runs the
# start example (src/test/java/org/belrito/common/application/StartExample.java) in Robolectric:
# launcher, server URL, login as the user; it prints each screen's text and saves its picture
# under target/start/.
set -euo pipefail
cd "$(dirname "$0")/.."
user=${1:-alice}
password=${2:-alice-pw}
url=${3:-http://127.0.0.1:8080}
port=${url##*:}
port=${port%%/*}

mvn -q -B test-compile

java -cp target/test-classes org.belrito.stubs.XsiStubServer "$port" 5222 stubs/xsi-users.xml &
stub=$!
# prosody is stopped at the end too, unless it ran before
up=false
bash stubs/prosody/start.sh running && up=true
trap 'kill $stub 2>/dev/null; $up || bash stubs/prosody/start.sh stop' EXIT
for i in $(seq 50); do
  (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null && break
  kill -0 $stub || exit 1
  sleep 0.2
done

bash stubs/prosody/start.sh

mvn -q -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.user="$user" -Dstart.password="$password" -Dstart.server="$url"
