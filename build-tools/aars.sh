#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes into target/classes or, for test-only
# ones, target/test-classes), makes their values readable for Debian's aapt, and compiles the
# app's and the libraries' resources into target/resources.ap_ with R sources for the libraries.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/aar/x
if [ ! -f $T/aar/.unpacked ]; then
  for aar in $T/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/x/$name
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    dest=$T/test-classes
    [ -f "$T/aar/main/$name.aar" ] && dest=$T/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # unzip exits 11 for a jar that holds nothing but a manifest
      [ ! -f "$jar" ] || unzip -q -o "$jar" -d $dest -x 'META-INF/MANIFEST.MF' || [ $? = 11 ]
    done
    values=$dir/res/values/values.xml
    if [ -f "$values" ]; then
      sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g; s#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' "$values"
    fi
  done
  touch $T/aar/.unpacked
fi
resources=(-S src/main/res)
packages=()
for aar in $T/aar/main/*.aar; do
  dir=$T/aar/x/$(basename "$aar" .aar)
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && resources+=(-S "$dir/res")
  packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${resources[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_
# The app keeps its own R.java, whose ids res/values/public.xml fixes.
rm -f $T/generated-sources/r/ru/bratador/wbfbs/R.java
