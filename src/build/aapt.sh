#!/usr/bin/env bash
# Called by the pom in generate-sources: unpacks the AARs that Maven copied (their classes into
# target/classes, the tests' into target/test-classes), makes R and target/resources.ap_ with
# Debian's aapt, and writes the test_config.properties that tells Robolectric where they are.
# Arguments: the build directory, framework-res.apk.
set -e
T=$1
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
unpack() {
  for a in "$1"/*.aar; do
    [ -f "$a" ] || continue
    d=$(dirname "$a")/$(basename "$a" .aar)
    rm -rf "$d"
    unzip -q -o "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$2"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done
    echo "$d"
  done
}
res=()
pkgs=
for d in $(unpack "$T/aar" "$T/classes"); do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
done
unpack "$T/aar-test" "$T/test-classes" > /dev/null
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$2" --extra-packages "${pkgs#:}" -J "$T/generated-sources/r" -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=rj.software.vidjetplayer\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
