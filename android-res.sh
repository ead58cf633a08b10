#!/bin/bash
# Run by Maven (generate-sources) after it copied the AARs to target/aar: unpacks them, puts their
# classes into target/classes (the compile and test class paths), links the app's and the AARs'
# resources with Debian's aapt into R sources and the resource APK that Robolectric reads, and
# makes the stand-in server's key pair and the trust store the app's JVM uses.
set -e
cd "$(dirname "$0")"
T=target
res=()
pkgs=()
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"
  unzip -q "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ]; then
    # aapt 1 does not know the <id name="x"/> short form.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=lt.telvovia.navigacija
EOF
if [ ! -f $T/truststore.p12 ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in \
    -ext SAN=dns:navigacija.example,dns:tracking-server.example,dns:api.glideandseek.com,dns:data-live.flightradar24.com \
    -keystore $T/stub.p12 -storetype PKCS12 -storepass changeit
  keytool -exportcert -rfc -alias stub -keystore $T/stub.p12 -storepass changeit -file $T/stub.cer
  keytool -importcert -noprompt -alias stub -file $T/stub.cer -keystore $T/truststore.p12 -storetype PKCS12 -storepass changeit
fi
