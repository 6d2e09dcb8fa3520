#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no AAR on a class path, so each AAR that
# dependency:copy-dependencies put in $1 is unpacked, its classes.jar goes into the class
# folder $2, and aapt makes the R classes of the app and of every AAR's package in $3 and
# the resource package $4/resources.ap_ that Robolectric loads through test_config.properties.
set -euo pipefail
aars=$1 classes=$2 rdir=$3 target=$4
base=$(cd "$(dirname "$0")/../.." && pwd)
mkdir -p "$classes" "$rdir" "$target/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$aars"/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -q -o "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$classes" -x 'META-INF/*'; fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$rdir" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$base/src/main/AndroidManifest.xml" \
  "$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
