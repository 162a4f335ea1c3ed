#!/bin/bash
# Runs before compiling: stages the sources that are in the build, links the app's and the AARs'
# resources with aapt (R classes and the resource APK), unpacks the AARs' classes, and writes
# Robolectric's test_config. Arguments: the paths under src/main/java that stay out (pom's sources.out).
set -e
cd "$(dirname "$0")/.."
T=target
# Sources: src/main/java and stubs/, less what is out of the build
rm -rf $T/src; mkdir -p $T/src
cp -al src/main/java/. $T/src/
for p in $*; do rm -rf "$T/src/$p"; done
[ -d stubs ] && cp -al stubs/. $T/src/
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r $T/aar $T/classes $T/test-classes/com/android/tools
S="-S src/main/res"; P="com.telriro.premiumhelper"
FW=/usr/share/android-framework-res/framework-res.apk
[ -s $T/fw-attrs.txt ] || aapt dump resources $FW | grep -o 'android:attr/[A-Za-z_0-9]*' | sed 's|android:attr/||' | sort -u > $T/fw-attrs.txt
for f in $T/aar-files/*.aar; do d=$T/aar/$(basename $f .aar); [ -d $d ] && continue; unzip -qo $f -d $d
  # the framework that aapt links against is API 29: drop what needs a newer one
  rm -rf $d/res/*-v3[0-9]*
  # aapt 1 reads neither <id/> nor a format on a framework attribute, both written by newer tools
  find $d/res -name "*.xml" -path "*values*" -exec sed -i -E 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g; s/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g; s/<dimen name="([^"]*)">([0-9.]+%)<\/dimen>/<item type="dimen" name="\1" format="fraction">\2<\/item>/g' {} + 2>/dev/null || true
  # a framework attribute newer than API 29 becomes a local one of the same field name, unset
  for a in $(cat $d/res/values*/*.xml 2>/dev/null | grep -o 'name="android:[A-Za-z_0-9]*"' | sed 's/name="android://; s/"//' | sort -u | comm -23 - $T/fw-attrs.txt); do
    find $d/res -name "*.xml" -path "*values*" -exec sed -i -E "s/<attr name=\"android:$a\"\s*\/>/<attr name=\"android_$a\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"\/>/g; s/<item name=\"android:$a\">[^<]*<\/item>//g" {} +
  done
  find $d/res -name "*.xml" -path "*layout*" -exec sed -i 's/"@id\//"@+id\//g' {} + 2>/dev/null || true
done
for d in $T/aar/*/; do
  [ -d "$d/res" ] && S="$S -S $d/res"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | head -1)
  [ -n "$pkg" ] && [ -d "$d/res" ] && P="$P:$pkg"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && [ ! -f "$d/.unpacked" ] && unzip -qo "$j" -d $T/classes; done
  touch "$d/.unpacked"
done
A=""; [ -d src/main/assets ] && A="-A src/main/assets"
rm -f $T/resources.ap_
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml $S --extra-packages "$P" \
  -I $FW $A -F $T/resources.ap_
# The backend stand-in (stubs/backend): a certificate for the host names that the app's code fixes, a trust
# store that holds it, and a hosts file that maps those names to a loopback address of this worktree's own
# (so runs from other folders on one machine don't share ports)
HOSTS="srv1ca.apphost.example www.apphost.example ai-proxy.example ai-images.example images.example thumbs.example"
if [ ! -s $T/backend-trust.p12 ]; then
  SAN=$(printf 'dns:%s,' $HOSTS)
  rm -f $T/backend.p12
  keytool -genkeypair -keystore $T/backend.p12 -storepass backend -alias backend -keyalg RSA -keysize 2048 \
    -validity 3650 -dname CN=srv1ca.apphost.example -ext SAN=${SAN%,} 2>/dev/null
  keytool -exportcert -keystore $T/backend.p12 -storepass backend -alias backend -file $T/backend.cer >/dev/null
  keytool -importcert -noprompt -keystore $T/backend-trust.p12 -storepass backend -alias backend -file $T/backend.cer >/dev/null
fi
H=$(pwd | cksum | cut -d' ' -f1)
printf '127.0.0.1 localhost\n127.%d.%d.1 %s\n' $((H % 250 + 1)) $((H / 250 % 250 + 1)) "$HOSTS" > $T/hosts
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
