#!/usr/bin/env bash
# Unpacks the classes of the support library's AARs (Maven puts no AAR on a class path) and runs
# aapt over the app's and the support library's resources, which makes the R classes and the
# resources package that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/aar-unpacked
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-unpacked/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && unzip -q -o "../../../$aar")
  fi
  case "$name" in
    androidx.test*) dest=$t/test-classes ;;
    *) dest=$t/classes ;;
  esac
  [ -f "$dir/classes.jar" ] && (cd "$dest" && unzip -q -o "../aar-unpacked/$name/classes.jar")
done
rv=$(ls -d $t/aar-unpacked/com.android.support.recyclerview-v7-*)
ac=$(ls -d $t/aar-unpacked/com.android.support.appcompat-v7-*)
sc=$(ls -d $t/aar-unpacked/com.android.support.support-compat-*)
aapt package -f -m --auto-add-overlay \
  --extra-packages android.support.v7.recyclerview:android.support.v7.appcompat:android.support.compat \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$rv/res" -S "$ac/res" -S "$sc/res" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_
