#!/usr/bin/env bash
# Unpacks the aar libraries, compiles all resources with Debian's aapt into R and resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
G="$T/generated-sources/r.new"
rm -rf "$T/aar-x" "$G"
mkdir -p "$T/aar-x" "$T/classes" "$G"
args=() pkgs=()
for aar in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes"
  if [ -d "$d/res" ]; then
    args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$G" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
rm -rf "$T/generated-sources/r" && mv "$G" "$T/generated-sources/r"
