#!/usr/bin/env bash
# Builds the app's R and compiled resources with Debian's aapt, from src/main/res and the res of the
# support AARs that the maven-dependency-plugin unpacked into target/aars.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources/r
mkdir -p "$gen"
# Each AAR is a zip: its classes.jar goes on the class paths (pom.xml), its res/ to aapt.
for aar in "$target"/aars/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || (mkdir -p "$dir" && cd "$dir" && jar xf "$aar")
done
args=()
pkgs=()
for aar in "$target"/aars/*/; do
  case $aar in */androidx-test-monitor/) continue;; esac
  [ -d "$aar/res" ] || continue
  args+=(-S "$aar/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.ap_"
