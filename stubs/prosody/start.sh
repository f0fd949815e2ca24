#!/usr/bin/env bash
# Stand-in start script (stubs/): starts Debian's prosody (apt-get install prosody) with
# prosody.cfg.lua on 127.0.0.1:5222 in the background and registers the XMPP users of the XSI
# stand-in's seed data (stubs/xsi-users.xml: xmppUser, xmppPassword).
# Data, log and pid go to $PROSODY_DIR (default /tmp/uc-prosody). "start.sh stop" stops it,
# "start.sh fresh" stops it and starts it again with no data, "start.sh running" tells whether it runs.
set -e
here=$(cd "$(dirname "$0")" && pwd)
export PROSODY_DATA=${PROSODY_DIR:-/tmp/uc-prosody}
export PROSODY_PLUGINS=$here
cfg=$here/prosody.cfg.lua
pidfile=$PROSODY_DATA/prosody.pid
running() { [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile" 2>/dev/null)" 2>/dev/null; }
answers() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }

case "$1" in
  running) running; exit ;;
  stop|fresh)
    if running; then
      kill "$(cat "$pidfile")"
      for i in $(seq 50); do running || break; sleep 0.2; done
    fi
    [ "$1" = stop ] && exit 0 ;;
esac
if ! running && answers; then
  echo "127.0.0.1:5222 belongs to another program than this prosody ($pidfile): stop it first" >&2
  exit 1
fi
# a prosody that isn't running starts afresh: rosters, rooms and nodes of earlier runs are dropped
running || rm -rf "$PROSODY_DATA"
mkdir -p "$PROSODY_DATA/certs"

# pairs "jid password" from the seed data
pairs=$(tr '\n' ' ' <"$here/../xsi-users.xml" | grep -o 'xmppUser="[^"]*"[^>]*xmppPassword="[^"]*"' \
  | sed 's/xmppUser="\([^"]*\)".*xmppPassword="\([^"]*\)"/\1 \2/')
export PROSODY_USERS=$(echo "$pairs" | cut -d' ' -f1 | tr '\n' ' ')

echo "$pairs" | while read -r jid password; do
  [ -n "$jid" ] && prosodyctl --config "$cfg" register "${jid%@*}" "${jid#*@}" "$password" </dev/null
done

if ! running; then
  nohup prosody --config "$cfg" >"$PROSODY_DATA/stdout.log" 2>&1 &
fi
# wait until the client port answers
for i in $(seq 50); do
  running && answers && { echo "prosody ready on 127.0.0.1:5222"; exit 0; }
  sleep 0.2
done
echo "prosody did not start, see $PROSODY_DATA" >&2
exit 1
