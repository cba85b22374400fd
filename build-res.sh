#!/usr/bin/env bash
# Makes R with Debian's aapt and puts the AARs' classes on the class path (Maven puts no AAR there).
# Run by the pom at generate-sources, from the project's root; $1 is framework-res.apk.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
res=() pkgs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for a in $T/aars-$scope/*.aar; do
    [ -f "$a" ] || continue
    d=$T/aar/$(basename "$a" .aar)
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -qo "$a" -d "$d"
      # aapt (v1) rejects aapt2's short <id name="x"/>
      sed -i 's/<id name="\([^"]*\)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' "$d"/res/values*/*.xml 2>/dev/null || true
    fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d $out -x 'META-INF/*' >/dev/null
    done
    if [ $scope = main ] && [ -d "$d/res" ]; then
      res+=(-S "$d/res")
      pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
done
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay --custom-package com.velnorel.drone \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$1" -J $T/generated-sources/r -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.velnorel.drone
PROPS
