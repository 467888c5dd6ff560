#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, then makes the resource table (target/res.apk) from src/main/res and every AAR's res, the library
# R classes (the app's own R is src/main/java/tv/lanvevio/vipn/R.java, pinned by public.xml),
# and Robolectric's test_config.properties. Args: TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
T=$1; FW=$2; B=$(cd "$T/.." && pwd)
gen="$T/generated-sources/aapt"
rm -rf "$gen"; mkdir -p "$gen" "$T/test-classes/com/android/tools"
args=(); pkgs=()
for f in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$f" .aar)"
  [ -d "$d" ] && continue
  mkdir -p "$d"
  unzip -q -o "$f" classes.jar 'libs/*' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  # aapt 1 reads <id name=".."/> only in its <item type="id"> form; the API 29 framework has no lStar
  find "$d" -path '*/res/values*/*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr name="android:lStar"\s*/>||g' {} +
done
for d in "$T"/aar/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
  [ -d "$d/res" ] && args+=(-S "$d/res")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$B/src/main/AndroidManifest.xml" \
  -S "$B/src/main/res" "${args[@]}" -A "$B/src/main/assets" -I "$FW" \
  -F "$T/res.apk" -J "$gen" --extra-packages "$extra"
rm -f "$gen/tv/lanvevio/vipn/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/res.apk
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_custom_package=tv.lanvevio.vipn
P
