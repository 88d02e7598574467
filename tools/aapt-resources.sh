#!/bin/bash
# aapt-resources.sh BASEDIR FRAMEWORK_RES
#  1. unzips every target/aar-files/*.aar into target/aar/<name>/ and extracts its classes.jar
#     (and libs/*.jar) into target/classes, so Kotlin/javac and Surefire see the AAR classes
#  2. links the app's res/ and every AAR's res/ with Debian's aapt (v1):
#     - target/generated-sources/r : R.java for the app package and for every library package (same ids)
#     - target/resources.ap_       : compiled resources for Robolectric (android_resource_apk)
#     - target/update/oblavan-update.apk : the same manifest+resources as version code 2 / name 2.0 (no dex),
#       the APK the server replacement serves as an app update
set -euo pipefail
B=$1; FW=$2; T=$B/target
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar/$n
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"
    done
    # aapt v1 does not know aapt2's short form <id name="x"/>: rewrite it to <item type="id" name="x"/>
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
  fi
done
resargs=(); pkgs=()
for d in "$T"/aar/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && resargs+=(-S "$d/res")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${resargs[@]}" \
  -I "$FW" -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/resources.ap_"
mkdir -p "$T/update"
aapt package -f --auto-add-overlay --no-version-vectors --version-code 2 --version-name 2.0 --replace-version \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${resargs[@]}" -I "$FW" -F "$T/update/oblavan-update.apk"
echo "aapt: linked $(( ${#resargs[@]} / 2 )) library res dirs, R for ${#pkgs[@]} library packages"
# the app's own R.java is in src/main/java (its ids are pinned by res/values/public.xml)
rm -f "$T/generated-sources/r/xyz/oblavan/app/R.java"
