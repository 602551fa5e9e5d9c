#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that it copied to target/aar, puts their jars'
# classes on the class paths, and has aapt make R and the resource apk that Robolectric loads.
set -e
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aar-x $t/assets
mkdir -p $t/assets $t/generated-sources/r $t/test-classes/com/android/tools
cp -r $cap/assets/. src/main/assets/. $t/assets/
res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
for aar in $t/aar/*/*.aar; do
  d=$t/aar-x/$(basename $aar .aar)
  python3 -m zipfile -e $aar $d
  out=$t/classes; [[ $aar == */test/* ]] && out=$t/test-classes
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && python3 -m zipfile -e $j $out; done
  if [ -d $d/res ]; then
    grep -rl '<id name=' $d/res | xargs -r sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g'
    res+=(-S $d/res)
  fi
  [ -s $d/R.txt ] && pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A $t/assets -J $t/generated-sources/r --extra-packages $pkgs -F $t/resources.ap_
printf 'android_merged_manifest=src/main/AndroidManifest.xml\nandroid_resource_apk=%s/resources.ap_\nandroid_custom_package=com.fendator.capacitor\n' $t \
  > $t/test-classes/com/android/tools/test_config.properties
