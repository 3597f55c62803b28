#!/bin/bash
# Run by maven-antrun-plugin at generate-sources, after it copied the project's
# AARs to target/aar/main (compile scope) and target/aar/test (test scope), in
# repository layout (two AARs may share a file name). It
#  - unzips each AAR's classes.jar (and libs/*.jar) into target/classes or
#    target/test-classes, so they are on javac's and surefire's class path;
#  - compiles every library's res/ and the app's src/main/res with aapt2 and
#    links them into target/resources.ap_, writing R.java for the app package
#    and for every library package into target/generated-sources/r;
#  - writes com/android/tools/test_config.properties for Robolectric (4.18.1
#    reads only android_merged_manifest, android_resource_apk and
#    android_custom_package from it; assets must be inside the apk).
set -euo pipefail
cd "$(dirname "$0")"
T=target A=target/aar FW=/usr/share/android-framework-res/framework-res.apk
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=() pkgs=()
for aar in $(find $A -name '*.aar' | sort); do
  d=${aar%.aar}; rm -rf "$d"; unzip -q "$aar" -d "$d"
  case $aar in $A/main/*) out=$T/classes ;; *) out=$T/test-classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $out; fi
  done
  [ $out = $T/classes ] || continue
  pkgs+=("$(pkg "$d/AndroidManifest.xml")")
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    aapt2 compile --dir "$d/res" -o "$d.flata"; res+=(-R "$d.flata")
  fi
done
aapt2 compile --dir src/main/res -o $A/app.flata
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)  # packed into the apk
aapt2 link -o $T/resources.ap_ -I $FW --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${res[@]}" -R $A/app.flata "${assets[@]}" \
  --java $T/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$(pkg src/main/AndroidManifest.xml)
EOF
