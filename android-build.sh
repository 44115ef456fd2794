#!/usr/bin/env bash
# Build steps Maven has no plugin for: unpack the AARs, make R and the resource apk with aapt,
# and build the JNI library that XrmApplication loads. Called by exec-maven-plugin in generate-sources.
set -euo pipefail
cd "$(dirname "$0")"
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
mkdir -p $T/aar-unpacked $T/classes $T/generated-sources/r $T/native $T/assets

# AARs: resources kept per AAR, classes.jar unpacked onto the class path (target/classes).
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-unpacked/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && jar xf "../../../$aar")
  fi
  if [ -f "$dir/classes.jar" ]; then
    (cd $T/classes && jar xf "../../$dir/classes.jar")
  fi
done
rm -rf $T/classes/META-INF

# Assets: the project's own, plus the web package made from the pages kept in src/main/web.
rm -rf $T/assets && mkdir -p $T/assets
if [ -d src/main/assets ]; then cp -r src/main/assets/. $T/assets/; fi
if [ -d src/main/web ]; then (cd src/main/web && jar cfM "../../../$T/assets/HtmlXmobile.zip" .); fi

res_args=(-S src/main/res)
for lib in com.android.support.appcompat-v7 com.android.support.support-compat com.daimajia.numberprogressbar.library; do
  d=$(ls -d $T/aar-unpacked/$lib-* 2>/dev/null | head -n1)
  [ -n "$d" ] && [ -d "$d/res" ] && res_args+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A $T/assets \
  -I "$FRAMEWORK" -J $T/generated-sources/r \
  --extra-packages cn.com.garrolix.corelib:android.support.v7.appcompat:android.support.compat:com.daimajia.numberprogressbar \
  -F $T/resources.ap_

# libnative-lib: plain C, built with the JDK's JNI headers.
JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" \
  -o $T/native/libnative-lib.so src/main/cpp/native-lib.c
