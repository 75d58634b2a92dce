#!/usr/bin/env bash
# Android resource build for Maven: installs Debian's aapt where missing, unpacks the AARs (classes onto the
# class path, res to aapt), runs aapt v1 (R sources, resources.ap_) and writes Robolectric's test config.
set -euo pipefail
T=target
mkdir -p $T/aar
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f $FRAMEWORK ]; then
  apt-get install -y aapt android-framework-res unzip >/dev/null 2>&1 \
    || { apt-get update >/dev/null && apt-get install -y aapt android-framework-res unzip >/dev/null; }
fi

RES_ARGS=()
PACKAGES="com.twitter.sdk.android"
[ -d stubs/res ] && RES_ARGS+=(-S stubs/res)

# unpack LIST DEST: each AAR of the class-path file LIST; its classes go to DEST
unpack() {
  [ -s "$1" ] || return 0
  for aar in $(tr ':' '\n' < "$1"); do
    local d=$T/aar/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
      unzip -q -o "$aar" -d "$d"
      if [ -d "$d/res" ]; then
        # aapt v1 rejects three things newer AARs write
        find "$d/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
          's/<id name=/<item type="id" name=/g; s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g; s/<attr format="[^"]*"\s+(name="android:)/<attr $1/g' {} +
        find "$d/res" -name '*.xml' ! -path '*/values*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
      fi
    fi
    if [ ! -f "$d/.unpacked-$(basename "$2")" ]; then
      mkdir -p "$2"
      [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$2" -x 'META-INF/*' 2>/dev/null
      for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2" -x 'META-INF/*' 2>/dev/null; done
      touch "$d/.unpacked-$(basename "$2")"
    fi
  done
}
unpack $T/aar-main.txt $T/classes
# test-only AARs: those in the test list that the main list lacks
comm -13 <(tr ':' '\n' < $T/aar-main.txt | sort) <(tr ':' '\n' < $T/aar-test.txt | sort) | paste -sd: > $T/aar-test-only.txt
unpack $T/aar-test-only.txt $T/test-classes

for aar in $(tr ':' '\n' < $T/aar-main.txt); do
  d=$T/aar/$(basename "$aar" .aar)
  [ -d "$d/res" ] && RES_ARGS+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    PACKAGES="$PACKAGES:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
  fi
done

mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res "${RES_ARGS[@]}" -A src/main/assets -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$PACKAGES"

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.system.dz.specialspiel
PROPS
