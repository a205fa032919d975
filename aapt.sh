#!/bin/sh
# Compiles the resources of the SDK and of its AAR dependencies, as the Android build would
set -e
t=target; mkdir -p $t/generated-sources/r $t/classes
res="-S src/main/res"; pkgs=""
for a in $t/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a classes.jar 'res/*' AndroidManifest.xml -d $d 2>/dev/null || true
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -x 'META-INF/*' -d $t/classes
  [ -d $d/res ] && res="$res -S $d/res" && sed -i "s|<id name=|<item type=\"id\" name=|g" $d/res/values/*.xml 2>/dev/null || true
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${pkgs#:}" -J $t/generated-sources/r -F $t/resources.ap_
