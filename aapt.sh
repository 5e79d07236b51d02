#!/bin/sh
# Run by exec-maven-plugin in generate-sources, after dependency:build-classpath wrote target/aars.txt.
# 1) unzip every AAR, copy its classes.jar (+ libs/*.jar) contents into target/classes (=> compile & test class path)
# 2) aapt-link app res (and assets) + all AAR res against the API 29 framework-res.apk into target/resources.ap_,
#    generating R.java for the app package and (--extra-packages) every AAR package.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aars $T/generated-sources/r
mkdir -p $T/aars $T/classes $T/generated-sources/r
# aapt 10 knows no attribute or flag added after API 29: a copy of the app's manifest and res
# without them (canTakeScreenshot, the specialUse service type) is linked instead
rm -rf $T/app-res && cp -r src/main/res $T/app-res
sed -i -E '/android:canTakeScreenshot=/d' $T/app-res/xml/accessibility_service_config.xml
sed -E 's/ android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
RES="-S $T/app-res"
PKGS=""
for aar in $(tr ':' ' ' < $T/aars.txt); do
  d=$T/aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
  done
  if [ -d "$d/res" ]; then
    # aapt 10 only knows the API 29 framework: drop resource dirs qualified for API 30+ (values-v31, color-v31, ...)
    find "$d/res" -mindepth 1 -maxdepth 1 -type d -name '*-v[3-9][0-9]' -exec rm -rf {} +
    # aapt2-only syntax that aapt 10 rejects: <attr format=".." name="android:x"/> in styleables, <id name=".."/>,
    # fraction <dimen>30%</dimen>
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's#<dimen name="([^"]*)">([^<]*%)</dimen>#<item name="\1" type="dimen">\2</item>#g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
    # aapt2 <macro name="m">?attr/x</macro> (material >= 1.9): inline every @macro/m, then drop the definitions
    if grep -q '<macro ' "$d/res/values/values.xml" 2>/dev/null; then
      sed -n -E 's#.*<macro name="([^"]*)">([^<]*)</macro>.*#s|@macro/\1([<"])|\2\\1|g#p' "$d/res/values/values.xml" > $T/macros.sed
      find "$d/res" -name '*.xml' -exec sed -i -E -f $T/macros.sed -e '/<macro /d' {} +
    fi
    # aapt 10 cannot forward-reference "@id/x" declared later in the same file -> use "@+id/x"
    find "$d/res" ! -path '*/values*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay \
  -M $T/AndroidManifest.xml $RES -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r --extra-packages "${PKGS#:}" \
  -F $T/resources.ap_
