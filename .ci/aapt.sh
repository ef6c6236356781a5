#!/usr/bin/env bash
# Unpacks the AARs, builds the resource table with Debian's aapt (app res first, then Capacitor's and the AARs'),
# generates R for the library packages and tells Robolectric where the table, manifest and assets lie.
# Usage: aapt.sh TARGET_DIR CAPACITOR_MAIN_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$(cd "$1" && pwd); capacitor=$2; framework=$3
main=$(cd "$target/.." && pwd)/src/main
# Maven puts no AAR on a class path: unpack each one, put its classes.jar into target/classes and
# hand its res and package to aapt.
mkdir -p "$target/classes"
args=(-S "$main/res" -S "$capacitor/res")
packages=com.getcapacitor.android
for file in "$target"/aar-files/*.aar; do
  dir=$target/aars/$(basename "$file" .aar)
  rm -rf "$dir"; mkdir -p "$dir"
  (cd "$dir" && jar xf "$file")
  [ -f "$dir/classes.jar" ] && (cd "$target/classes" && jar xf "$dir/classes.jar")
  # Debian's aapt (aapt1) knows ids only in the <item type="id"> form.
  # Its framework-res is API 29: attributes added later (android:lStar) are left out.
  [ -f "$dir/res/values/values.xml" ] && sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' "$dir/res/values/values.xml"
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=":$pkg"
done
gen=$target/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$main/AndroidManifest.xml" -A "$main/assets" \
  -I "$framework" -J "$gen" --extra-packages "$packages" -F "$target/resources.ap_" "${args[@]}"
# The app's own R.java stays the one in src/main/java: public.xml pins its ids.
rm -f "$gen/com/lorderio/cydelix/R.java"
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.lorderio.cydelix
PROPS
