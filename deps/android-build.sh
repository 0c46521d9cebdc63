#!/bin/bash
# Makes the Android libraries usable from Maven: unpacks the AARs that copy-dependencies left in
# target/aars into target/classes, runs Debian's aapt over the app's and the libraries' resources
# (R classes and the resource package Robolectric loads), compiles the R classes, and relocates the
# Kotlin Android Extensions compiler plugin for the non-embeddable compiler.
set -euo pipefail
cd "$(dirname "$0")"
APP=$(cd ../app/src/main && pwd)
T=$(pwd)/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/r-src"
mkdir -p "$T/aar" "$T/r-src" "$T/classes/com/android/tools" "$T/test-jars"
RES_ARGS=()
PACKAGES=(com.brivefen.commons)
for aar in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$aar" .aar)"
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  case "$(basename "$aar")" in monitor-*|espresso-idling-resource-*)
    cp "$d/classes.jar" "$T/test-jars/$(basename "$aar" .aar).jar"; continue;; esac
  unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
  for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes" -x 'META-INF/*'; done
  if [ -d "$d/res" ]; then
    # aapt2-only syntax, rewritten for aapt.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#(<attr name="android:[^"]+") format="[^"]*"#\1#g; s#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    RES_ARGS+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -M "$APP/AndroidManifest.xml" -S "$APP/res" "${RES_ARGS[@]}" \
  -A "$APP/assets" -I "$FRAMEWORK" --extra-packages "$EXTRA" -J "$T/r-src" -F "$T/resources.ap_"
find "$T/r-src" -name '*.java' > "$T/r-sources.txt"
javac -nowarn --release 8 -encoding UTF-8 -d "$T/classes" @"$T/r-sources.txt"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$APP/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=brivefen.com.gallery
PROPS
echo 'rule org.jetbrains.kotlin.com.intellij.** com.intellij.@1' > "$T/jarjar-rules.txt"
java -jar /usr/share/java/jarjar.jar process "$T/jarjar-rules.txt" "$T"/kae/kotlin-android-extensions-*.jar "$T/kotlin-android-extensions.jar"
