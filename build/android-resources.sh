#!/usr/bin/env bash
# Driven by mvn (generate-sources): unpacks the AAR dependencies onto the class paths and makes the
# R classes and the resource package with Debian's aapt. Args: project dir, framework-res.apk.
set -euo pipefail
base=$1; framework=$2
target=$base/target
aars=$target/aar-unpacked
gen=$target/generated-sources/r
mkdir -p "$aars" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

unpack() { # aar file, class output dir
  local aar=$1 out=$2 dir=$aars/$(basename "$1" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    # Debian's aapt rejects <id name="x"/> in values files.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$out" && jar xf "$jar")
  done
  return 0
}
for aar in "$target"/aars/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/test-aars/*.aar; do [ -f "$aar" ] && unpack "$aar" "$target/test-classes"; done
# Kotlin module files stay, so top-level functions of the AARs (viewModelScope) resolve.
find "$target/classes/META-INF" -mindepth 1 -maxdepth 1 ! -name '*.kotlin_module' -exec rm -rf {} + 2>/dev/null || true
rm -rf "$target/test-classes/META-INF/"*.kotlin_module 2>/dev/null || true

# androidx.core uses android:lStar (API 31), which framework-res (API 29) lacks: a tiny extra package.
lstar=$target/lstar
if [ ! -f "$lstar/lstar.apk" ]; then
  mkdir -p "$lstar/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$lstar/AndroidManifest.xml"
  cat > "$lstar/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
  aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -I "$framework" -F "$lstar/lstar.apk"
fi

# The About screen's build date: the day of this build.
mkdir -p "$target/generated-res/values"
echo "<resources><string name=\"build_date\">$(date +%Y-%m-%d)</string></resources>" > "$target/generated-res/values/build_date.xml"

res_args=(-S "$base/src/main/res" -S "$target/generated-res")
packages=()
for dir in "$aars"/*/; do
  aar=$(basename "$dir")
  [ -f "$target/aars/$aar.aar" ] || continue
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
mkdir -p "$base/src/main/res"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$framework" -I "$lstar/lstar.apk" -J "$gen" \
  --custom-package com.mibetro.devbrand ${extra:+--extra-packages "$extra"} \
  -F "$target/resources.ap_" 2> >(grep -v -e "is beyond type entryCount" -e "entry count inconsistent" >&2)

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.mibetro.devbrand
android_resource_apk=$target/resources.ap_
PROPS
