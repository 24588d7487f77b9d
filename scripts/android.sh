#!/usr/bin/env bash
# Android steps of the build: unpacks the aars that maven-dependency-plugin copied, puts their
# classes on the class path, runs aapt over the app's and the libraries' resources (R.java and
# target/resources.ap_ for Robolectric), builds the native stand-in libpjsua2.so from stubs/ and
# makes the self-signed TLS key store of the backend stand-ins.
set -euo pipefail
target=$1
android=$target/android
mkdir -p "$target/classes" "$android/gen" "$android/lib"

res_args=()
packages=(org.prisarel.offerwall)
for aar in "$android"/aars/*.aar; do
  dir=$android/aar/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  fi
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$android/gen" -F "$target/resources.ap_"

[ -f "$android/lib/libpjsua2.so" ] || gcc -shared -fPIC -o "$android/lib/libpjsua2.so" stubs/native/pjsua2.c

[ -f "$android/stubs.jks" ] || keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=voip-server.example -ext SAN=dns:voip-server.example,dns:offers.example \
  -keystore "$android/stubs.jks" -storepass changeit -keypass changeit -noprompt
