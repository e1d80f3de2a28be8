#!/usr/bin/env bash
# Unpacks each AAR of target/aars: its classes (and libs/*.jar) into target/classes, its res into
# target/aar/<name>/res, mended for Debian's aapt 1 (no <id name=".."/>, no android:lStar). Lists the res
# folders and the AARs' manifest packages for the app's aapt run.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar classes && mkdir -p aar classes
: > aar-res.txt
: > aar-packages.txt
for file in aars/*.aar; do
  name=$(basename "$file" .aar)
  dir=aar/$name
  unzip -qo "$file" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d classes; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    echo "$PWD/$dir/res" >> aar-res.txt
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1 >> aar-packages.txt
  fi
done
rm -rf classes/META-INF/MANIFEST.MF classes/META-INF/versions classes/module-info.class
