#!/usr/bin/env bash
# Compiles the app's manifest, res and assets together with every AAR's res through Debian's aapt: the R
# classes of the libraries (the app's own R.java is the first commit's, so aapt's copy of it is dropped) and
# target/resources.apk, which Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
main=../src/main
libs=../android-libs/target
gen=target/generated-sources/aapt
rm -rf "$gen" && mkdir -p "$gen" target/test-classes/com/android/tools
# The API 29 framework that Debian's aapt links against has no foregroundServiceType "systemExempted" (API 34).
sed '/android:foregroundServiceType="systemExempted"/d' "$main/AndroidManifest.xml" > target/AndroidManifest.xml
res=()
while read -r dir; do res+=(-S "$dir"); done < "$libs/aar-res.txt"
aapt package -f -M target/AndroidManifest.xml -S "$main/res" "${res[@]}" -A "$main/assets" --auto-add-overlay \
  --extra-packages "$(sort -u "$libs/aar-packages.txt" | paste -sd:)" \
  -I /usr/share/android-framework-res/framework-res.apk -m -J "$gen" -F target/resources.apk
rm "$gen/io/prirofen/android/R.java"
printf 'android_resource_apk=%s\nandroid_custom_package=io.prirofen.android\n' "$PWD/target/resources.apk" \
  > target/test-classes/com/android/tools/test_config.properties
