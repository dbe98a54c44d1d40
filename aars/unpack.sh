#!/usr/bin/env bash
# Unpacks each AAR in $1/aar: res/ and AndroidManifest.xml to $1/aar-res/<name>/, classes into $1/classes.
set -euo pipefail
t=$1
mkdir -p "$t/aar-res" "$t/classes"
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar-res/$name"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$t/classes" -x 'META-INF/*'
  rm -f "$dir/classes.jar"
done
