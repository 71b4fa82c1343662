#!/bin/bash
# Build step of pom.xml (generate-sources): puts the AARs' classes on the class path, fetches Apache Cordova's
# framework sources from npm's cordova-android, makes R and the resource package with Debian's aapt, writes
# Robolectric's test config and builds the native stand-ins of stubs/native.
# Usage: build/android.sh TARGET_DIR CORDOVA_VERSION FRAMEWORK_RES_APK
set -euo pipefail
T=$1; CORDOVA=$2; FRAMEWORK=$3
BASE=$(pwd)
mkdir -p "$T/classes" "$T/test-classes" "$T/aar-classes" "$T/aar-x" "$T/generated-sources/r" "$T/native"

# AARs: classes.jar onto the class path (test-only AARs onto the test class path); res and package for aapt
RES_ARGS=(-S "$BASE/src/main/res"); PKGS=(com.draronex.appcore)
for aar in "$T"/aar/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar); x="$T/aar-x/$name"
  if [ ! -d "$x" ]; then
    mkdir -p "$x"; unzip -qo "$aar" -d "$x"
    out="$T/aar-classes"; case "$name" in monitor-*|espresso-*) out="$T/aar-test-classes";; esac
    [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d "$out" -x 'META-INF/*' 2>/dev/null || true
    # aapt 1 reads ids as <item type="id">, not the newer <id> tag
    [ -d "$x/res" ] && find "$x/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
  fi
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    RES_ARGS+=(-S "$x/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done

cp -r "$T/aar-classes/." "$T/classes/"
[ -d "$T/aar-test-classes" ] && cp -r "$T/aar-test-classes/." "$T/test-classes/"

# Apache Cordova's framework, compiled beside our sources
if [ ! -d "$T/cordova/src" ]; then
  mkdir -p "$T/cordova"
  (cd "$T/cordova" && npm pack --silent "cordova-android@$CORDOVA" >/dev/null && tar xzf cordova-android-*.tgz)
  cp -r "$T/cordova/package/framework/src" "$T/cordova/src"
fi

# assets: the app's own, and the web UI stand-in (stubs/webui) packed as the embedded UI package
rm -rf "$T/assets"; mkdir -p "$T/assets"
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$T/assets/"
jar --create --no-manifest --file "$T/assets/embededui_V1.0.0_C10.zip" -C "$BASE/stubs/webui" .
# the embedded VIN database: the folder that the installer unpacks (src/main/vindb), version 1.0
jar --create --no-manifest --file "$T/assets/vin_1.0.zip" -C "$BASE/src/main/vindb" vindb/vehicles.csv

# R classes and the binary resource package that Robolectric reads
ASSETS=(-A "$T/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$BASE/src/main/AndroidManifest.xml" "${RES_ARGS[@]}" \
  "${ASSETS[@]}" -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_resources=$BASE/src/main/res
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.peldatix
PROPS

# native stand-ins (stubs/native/lib*.c), found through java.library.path
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for c in "$BASE"/stubs/native/lib*.c; do
  [ -e "$c" ] || continue
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$T/native/$(basename "$c" .c).so" "$c"
done
