#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): Maven neither unpacks AARs nor puts them on
# a class path. This unpacks the copied AARs' classes into the class folders and links the app's
# and the AARs' resources with aapt into R classes and target/resources.ap_, which Robolectric
# loads through com/android/tools/test_config.properties.
# Usage: aapt.sh TARGET_DIR FRAMEWORK_RES_APK
set -e
out=$1; aar=$out/aar; framework=$2
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"

unpack() {  # unpack AAR CLASS_DIR: prints the AAR's folder
  local d=$aar/unpacked/$(basename "$1" .aar)
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  echo "$d"
}

res=(); pkgs=()
for f in "$aar"/main/*.aar; do
  d=$(unpack "$f" "$out/classes")
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# Test-only AARs, such as androidx.test:monitor that Robolectric brings.
for f in "$aar"/test/*.aar; do
  [ -e "$aar/main/$(basename "$f")" ] || unpack "$f" "$out/test-classes" > /dev/null
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"

printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.calralia.mlist\n' \
  "$out/resources.ap_" "$PWD/src/main/AndroidManifest.xml" "$PWD/src/main/assets" \
  > "$out/test-classes/com/android/tools/test_config.properties"
