#!/usr/bin/env bash
# Run by Maven in target/: unpacks every AAR, puts its classes on the class path (test-only AARs
# on the test class path), and compiles the app's resources with theirs by aapt into R and the
# resource apk that Robolectric loads. Arguments: the project folder, the framework-res.apk.
set -e
base=$1
mkdir -p classes test-classes/com/android/tools generated-sources/r
S=(); P=()
for a in aar/test/*.aar; do
  n=$(basename "$a" .aar); d=aar/x/$n; out=test-classes
  [ -e "aar/main/$n.aar" ] && out=classes
  mkdir -p "$d"; (cd "$d" && jar xf "../../../$a")
  [ -f "$d/classes.jar" ] && (cd $out && jar xf "../$d/classes.jar")
  [ -d "$d/res" ] && S+=(-S "$d/res")
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf classes/META-INF test-classes/META-INF
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${S[@]}" \
  -I "$2" -J generated-sources/r --extra-packages "$(IFS=:; echo "${P[*]}")" -F resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.mirivo.mesend\n' \
  "$PWD/resources.ap_" "$base/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
