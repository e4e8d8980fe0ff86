#!/bin/bash
# Unpacks the support-library AARs onto the class path and makes R and the resource APK with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(-S src/main/res) pkgs=()
for aar in "$t"/aar/*.aar; do
  d=${aar%.aar}
  [ -d "$d" ] || unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# AARs that only the tests use (Robolectric's androidx.test) go onto the test class path.
for aar in "$t"/aar-test/*.aar; do
  if [ ! -f "$t/aar/${aar##*/}" ]; then
    unzip -qo -p "$aar" classes.jar > "$t/test.jar"
    unzip -qo "$t/test.jar" -d "$t/test-classes"
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$extra" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.galdazo.stella.bio
P
