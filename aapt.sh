#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that target/aar holds, puts their classes on
# the class path (androidx.* are Robolectric's, for the tests only) and links the app's resources
# with theirs through aapt: R.java in target/generated-sources/r, the resource apk for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=()
for aar in $t/aar/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "$t/aar/$name" && unzip -qo "$aar" -d "$t/aar/$name"
  case "$name" in androidx.*) dest=$t/test-classes ;; *) dest=$t/classes ;; esac
  [ -f "$t/aar/$name/classes.jar" ] && unzip -qo "$t/aar/$name/classes.jar" -d "$dest"
  [ -d "$t/aar/$name/res" ] && res+=(-S "$t/aar/$name/res")
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages android.support.v7.appcompat:android.support.design:android.support.compat:android.support.coreui:android.support.coreutils:android.support.fragment:android.support.mediacompat:android.support.v4:android.support.graphics.drawable:android.support.graphics.drawable.animated:android.support.v7.recyclerview:android.support.transition \
  -J $t/generated-sources/r -F $t/resources.apk
echo "android_resource_apk=$PWD/$t/resources.apk" > $t/test-classes/com/android/tools/test_config.properties
