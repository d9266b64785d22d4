#!/usr/bin/env bash
# Maven has no Android plug-in here: unpack the AARs' classes onto the class path, then let
# Debian's aapt make R and the resource apk that Robolectric loads, and write BuildConfig.
set -euo pipefail
T=target
mkdir -p $T/classes $T/test-classes $T/aar $T/generated-sources/r
unpack() {  # aar dir, classes dir
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    n=$(basename "$a" .aar); d=$T/aar/$n
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -q -o "$j" -d "$2" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
    done
    if [ -d "$d/res" ]; then
      echo "$PWD/$d/res" >> $T/aar-res.txt
      pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
  done
}
: > $T/aar-res.txt; pkgs=""
unpack $T/aars $T/classes
unpack $T/test-aars $T/test-classes
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res $(sed 's/^/-S /' $T/aar-res.txt) \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r --extra-packages "${pkgs#:}" -F $T/resources.ap_
# BuildConfig, as Android's build makes it: the build's date, which Ayuda shows.
cat > $T/generated-sources/r/com/jalvetor/bizkaianetwork/BuildConfig.java <<J
package com.jalvetor.bizkaianetwork;

public final class BuildConfig {
    public static final java.util.Date buildTime = new java.util.Date($(date +%s)000L);
}
J
mkdir -p $T/test-classes/com/android/tools $T/assets
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.jalvetor.bizkaianetwork
P
