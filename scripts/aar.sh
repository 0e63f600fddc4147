#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that dependency:copy-dependencies left in
# target/aar, puts their classes in target/classes, links the app's and their resources with
# Debian's aapt into R classes and target/resources.apk, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
res=(-S src/main/res) packages=()
mkdir -p "$t/classes" "$t/r" "$t/test-classes/com/android/tools"
for aar in "$t"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$t/classes"
  # this aapt takes <item type="id"/> but not <id/>
  [ -f "$d/res/values/values.xml" ] && sed -i 's/<id name=/<item type="id" name=/g' "$d/res/values/values.xml"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$extra" -J "$t/r" -F "$t/resources.apk"
javac -nowarn -d "$t/classes" $(find "$t/r" -name '*.java')
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=com.app.metrolivestatus
PROPS
