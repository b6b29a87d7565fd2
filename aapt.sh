#!/usr/bin/env bash
# Build step (run by the pom): unzips the AARs, puts their classes beside the app's, and has aapt
# make R and the resource apk from the app's res/ and each AAR's res/; then tells Robolectric where
# they are. Arguments: the target folder and the folder the AARs were copied to.
set -euo pipefail
T=$1; A=$2; G=$T/generated-sources/aapt
mkdir -p $T/classes $T/test-classes/com/android/tools $G
RES=(); PKGS=()
for f in $A/*.aar; do
  d=${f%.aar}; rm -rf $d; mkdir -p $d; (cd $d && unzip -qo $f)
  if [ -f $d/classes.jar ]; then (cd $T/classes && unzip -qo $d/classes.jar -x 'META-INF/*'); fi
  if [ -d $d/res ]; then
    RES+=(-S $d/res)
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
    # The first commit's androidx/cardview/R.java stands for that package's R.
    if [ $p != androidx.cardview ]; then PKGS+=($p); fi
  fi
done
# Test-only AARs (Robolectric's androidx.test parts): their classes go beside the tests.
for f in $A-test/*.aar; do
  if [ ! -f $A/${f##*/} ]; then unzip -p $f classes.jar > $T/t.jar; (cd $T/test-classes && unzip -qo $T/t.jar -x 'META-INF/*'); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res ${RES[@]} \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $G \
  --extra-packages $(IFS=:; echo "${PKGS[*]}") -F $T/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=it.norsatix.mobile.lov017\n' \
  $T/resources.ap_ $PWD/src/main/AndroidManifest.xml $PWD/src/main/assets \
  > $T/test-classes/com/android/tools/test_config.properties
