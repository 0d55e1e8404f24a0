#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts each AAR's classes on the class path and links the
# app's, Capacitor's and the AARs' resources with Debian's aapt into R.java and a resource apk, then
# tells Robolectric where they are (com/android/tools/test_config.properties).
# Usage: bash scripts/android-resources.sh CAPACITOR_DIR   (from the project's root)
set -euo pipefail
cap=$1
root=$(pwd)
out=$root/target
rm -rf "$out/aar" "$out/generated-sources/r" "$out/merged-assets" "$out/framework-res"
mkdir -p "$out/aar" "$out/generated-sources/r" "$out/merged-assets" "$out/framework-res" "$out/classes" \
  "$out/test-classes/com/android/tools"

res=(-S "$root/src/main/res" -S "$cap/src/main/res")
pkgs=(com.getcapacitor.android)
for aar in "$out"/aars/*.aar; do
  dir=$out/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes" -x 'META-INF/*'
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 rejects <id name="..."/> in values; the <item type="id"> form is the same resource.
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done

# Debian's framework-res.apk lacks android:lStar; android-all 14's table links with SDK 35's ids.
unzip -qo "$out"/framework/android-all-*.jar AndroidManifest.xml resources.arsc -d "$out/framework-res"
cp -r "$cap/src/main/assets/." "$root/src/main/assets/." "$out/merged-assets/"

aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" "${res[@]}" -A "$out/merged-assets" \
  -I "$out/framework-res" -J "$out/generated-sources/r" -F "$out/resources.apk" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

# Tests and runs link the same resources with a test-only overlay (configured ids under mcc999), so
# the same R ids serve both the configured and the placeholder paths.
aapt package -f --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/test/res" "${res[@]}" -A "$out/merged-assets" \
  -I "$out/framework-res" -F "$out/test-resources.apk"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/test-resources.apk
android_custom_package=com.caltavex.app
PROPS
