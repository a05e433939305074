#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts every unpacked AAR's classes on the class path
# (target/classes), links the app's resources with the AARs' through Debian's aapt into
# target/resources.ap_, writes R for the app's packages and each library's, and tells Robolectric
# where the manifest and the resource apk are.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
out=target
res=(-S src/main/res)
packages=com.galrilix.gps.speedometer
mkdir -p $out/classes $out/generated-sources/r $out/test-classes/com/android/tools
for file in $out/aar/*.aar; do
  aar=${file%.aar}/
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $out/classes; fi
  done
  if [ -d "$aar"res ]; then
    # aapt v1 rejects three forms these AARs use: rewrite the unpacked copy.
    find "$aar"res -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name=("[^"]*")[^/]*/>#<item type="id" name=\1/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
    find "$aar"res -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "${aar}res")
  fi
  if [ -s "$aar"R.txt ]; then
    packages+=":$(grep -o 'package="[^"]*"' "$aar"AndroidManifest.xml | cut -d'"' -f2)"
  fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/main/assets \
  -m -J $out/generated-sources/r --extra-packages "$packages" -F $out/resources.ap_
cat > $out/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$out/resources.ap_
android_custom_package=com.galrilix.gps.speedometer.odometer.speedalert
PROPS
