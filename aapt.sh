#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class paths and builds R and the resource APK with aapt.
# Called by maven-antrun-plugin in generate-sources with the build directory.
set -euo pipefail
T="$1"; B="$(cd "$(dirname "$0")" && pwd)"
rm -rf "$T/aar/x" "$T/generated-sources/r"; mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=(); pkgs=()
for scope in main test; do
  for a in "$T/aar/$scope"/*.aar; do
    [ -e "$a" ] || continue
    d="$T/aar/x/$scope-$(basename "$a" .aar)"; unzip -qo "$a" -d "$d"
    out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*' 2>/dev/null || true; done
    [ "$scope" = main ] || continue
    if [ -d "$d/res" ] && [ -s "$d/R.txt" ] && [[ "$(basename "$a")" != android-smsmms* ]]; then
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --custom-package com.zenvilix.honufondailer \
  ${extra:+--extra-packages "$extra"} -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/resources.ap_"
javac -nowarn -d "$T/classes" $(find "$T/generated-sources/r" -name R.java)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.zenvilix.honufondailer
P
