#!/usr/bin/env bash
# Run by the build (pom.xml) after the AARs are copied: puts their classes into the class output
# (the test-only ones into the test output), makes R and target/resources.ap_ with aapt from the
# app's and the AARs' resources, and tells Robolectric where that resource APK is.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar/res && mkdir -p aar/res classes test-classes/com/android/tools generated-sources/r
unpack() { unzip -p "$1" classes.jar > aar/classes.jar && unzip -qo aar/classes.jar -d "$2" -x 'META-INF/*'; }
res=() packages=()
for aar in aar/main/*.aar; do
  name=$(basename "$aar" .aar)
  unpack "$aar" classes
  packages+=("$(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2)")
  if unzip -qo "$aar" 'res/*' -d "aar/res/$name" 2>/dev/null; then res+=(-S "aar/res/$name/res"); fi
done
for aar in aar/test/*.aar; do unpack "$aar" test-classes; done
# aapt v1 takes no short <id name="x"/> in values files.
grep -rlZ '<id name=' aar/res --include='*.xml' | xargs -0r sed -i 's/<id name=/<item type="id" name=/g'
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
  --custom-package com.obsator.rockstar --extra-packages "$(IFS=:; echo "${packages[*]}")" -F resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.obsator.rockstar\n' \
  "$PWD/resources.ap_" "$(cd .. && pwd)/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
