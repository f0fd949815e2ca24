#!/usr/bin/env bash
# Builds the native SIP library stand-in (tp2.c) into <outdir> under the five names the app loads:
# libtp2.so holds the code, the others are empty shared objects that only need to load.
set -e
out=${1:?usage: build.sh <outdir>}
here=$(cd "$(dirname "$0")" && pwd)
jdk=$JAVA_HOME
[ -f "$jdk/include/jni.h" ] || jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$out/libtp2.so" "$here/tp2.c" -lpthread
for name in gnustl_shared media_manager_gcc.armv7 uc-common-core tp2_integration; do
	gcc -shared -fPIC -x c /dev/null -o "$out/lib$name.so"
done
