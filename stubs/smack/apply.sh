#!/usr/bin/env bash
# Applies smack-3.2.1.patch to the Smack sources unpacked in <dir> (once: an already patched tree is
# left as it is). Fails if the patch doesn't apply.
set -e
dir=${1:?usage: apply.sh <dir>}
p=$(cd "$(dirname "$0")" && pwd)/smack-3.2.1.patch
cd "$dir"
if patch -p1 -R -s -f --dry-run -i "$p" >/dev/null 2>&1; then
	exit 0
fi
patch -p1 -s -f --no-backup-if-mismatch -i "$p"
