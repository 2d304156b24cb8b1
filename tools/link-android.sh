#!/usr/bin/env bash
# Android build steps Maven lacks: unpacks the AARs that Maven lists (target/aars.txt for the app,
# target/test-aars.txt for the tests), puts their classes on the class paths, links the resources
# with Debian's aapt (v1) into R classes and a resources apk, and tells Robolectric where they are.
set -euo pipefail
target=$1 framework=$2
cd "$(dirname "$0")/.."
rm -rf "$target/aar" "$target/r"
mkdir -p "$target/aar" "$target/r" "$target/classes" "$target/test-classes/com/android/tools"
main=$(tr ':' '\n' < "$target/aars.txt")
res=() packages=()
for aar in $(tr ':' '\n' < "$target/test-aars.txt"); do
  dir=$target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  out=$target/test-classes
  if grep -qxF "$aar" <<< "$main"; then
    out=$target/classes
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$out"; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/r" -F "$target/resources.apk"
javac -nowarn -d "$target/classes" $(find "$target/r" -name R.java)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.quavaren.wallaby
PROPERTIES
