#!/usr/bin/env bash
# Makes what the stand-in servers and the tests that reach them need, in TARGET/standins (the app module's
# build folder; nothing of it is committed):
#   server.p12, truststore.p12  a key and certificate for all stand-in host names, and a trust store with it
#   names                       those names, to make them again when the names change
#   hosts                       those names on ADDRESS, for -Djdk.net.hosts.file
#   signer.p12, signer.der      the release signing key and its certificate
#   release/app-NAME-ABI.apk    an update APK per ABI: io.prirofen.android at CODE/NAME with lib/ABI/libgojni.so and
#                               256 KiB of filler (so that a download takes several reads, as an app's does), built
#                               with Debian's aapt and signed with jarsigner; release.properties tells CODE/NAME
#   installed.apk               the app's resources.apk with lib/ABI/libgojni.so, signed with the same key, to stand
#                               for the installed APK
# Usage: build.sh TARGET ADDRESS CODE NAME
set -euo pipefail
target=$1 address=$2 code=$3 name=$4
hosts="control.example service.example portal.example updates.example app-updates.example connectivitycheck.gstatic.com"
abis="x86_64 arm64-v8a"
password=standins
mkdir -p "$target/standins"
out=$(cd "$target/standins" && pwd)

if [ ! -f "$out/truststore.p12" ] || [ "$(cat "$out/names" 2>/dev/null)" != "$hosts" ]; then
  rm -f "$out"/*.p12 "$out"/*.der
  san=$(printf 'dns:%s,' $hosts)
  keytool -genkeypair -keystore "$out/server.p12" -storetype PKCS12 -storepass $password -keypass $password \
    -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=control.example, O=Stand-in servers" \
    -ext "SAN=${san%,}" 2>/dev/null
  keytool -exportcert -keystore "$out/server.p12" -storepass $password -alias server -file "$out/server.der" 2>/dev/null
  keytool -importcert -noprompt -keystore "$out/truststore.p12" -storetype PKCS12 -storepass $password \
    -alias stand-in-servers -file "$out/server.der" 2>/dev/null
  printf '%s' "$hosts" > "$out/names"
  keytool -genkeypair -keystore "$out/signer.p12" -storetype PKCS12 -storepass $password -keypass $password \
    -alias release -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Stand-in release signer" 2>/dev/null
  keytool -exportcert -keystore "$out/signer.p12" -storepass $password -alias release -file "$out/signer.der" 2>/dev/null
fi

printf '127.0.0.1 localhost\n%s %s\n' "$address" "$hosts" > "$out/hosts"

stage=$out/stage
rm -rf "$stage" "$out/release" && mkdir -p "$out/release"
for abi in $abis; do
  mkdir -p "$stage/lib/$abi"
  printf 'Stand-in for the Go core library of %s: an entry the updater looks for, not loaded.\n' "$abi" \
    > "$stage/lib/$abi/libgojni.so"
done
mkdir -p "$stage/assets" && head -c 262144 /dev/urandom > "$stage/assets/filler.bin"
cat > "$stage/AndroidManifest.xml" <<EOF
<?xml version="1.0" encoding="utf-8"?>
<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="io.prirofen.android" android:versionCode="$code" android:versionName="$name">
    <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="34" />
    <application android:label="Gram VPN" android:hasCode="false" />
</manifest>
EOF
for abi in $abis; do
  apk=$out/release/app-$name-$abi.apk
  aapt package -f -M "$stage/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$apk"
  (cd "$stage" && aapt add "$apk" "lib/$abi/libgojni.so" assets/filler.bin >/dev/null)
  jarsigner -keystore "$out/signer.p12" -storepass $password -digestalg SHA-256 -sigalg SHA256withRSA \
    "$apk" release >/dev/null
done
printf 'versionCode=%s\nversionName=%s\n' "$code" "$name" > "$out/release/release.properties"

cp "$target/resources.apk" "$out/installed.apk"
(cd "$stage" && for abi in $abis; do aapt add "$out/installed.apk" "lib/$abi/libgojni.so" >/dev/null; done)
jarsigner -keystore "$out/signer.p12" -storepass $password -digestalg SHA-256 -sigalg SHA256withRSA \
  "$out/installed.apk" release >/dev/null
rm -rf "$stage"
