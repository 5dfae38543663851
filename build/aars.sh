#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars onto the class path (target/classes),
# makes their resources readable by Debian's aapt 1, and runs aapt once over the app's and
# the libraries' resources: the resource APK that Robolectric loads and every R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; X=$T/aar; C=$T/classes; G=$T/generated-sources/r; A=$T/android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$X" "$C" "$G" "$A/assets" "$A/ids/values"
stamp="$A/.stamp"
if [ -f "$stamp" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml src/main/assets $T/aars build/aars.sh -newer "$stamp" 2>/dev/null | head -1)" ]; then
  exit 0
fi
ress=(); pkgs=()
for aar in "$T"/aars/*.aar; do
  n=$(basename "$aar" .aar); d="$X/$n"
  if [ ! -d "$d" ]; then
    mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d "$C" -x 'META-INF/*' 'module-info.class'
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d "$C" -x 'META-INF/*' 'module-info.class'; done
    if [ -d "$d/res" ]; then
      # aapt 1 does not know aapt2's <id name>, nor format= on android: attrs inside declare-styleable
      find "$d/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r perl -0pi -e '
        s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
        s/<id name="([^"]+)">\s*<\/id>/<item type="id" name="$1"\/>/g;
        s/(<declare-styleable.*?<\/declare-styleable>)/ my $b=$1; $b =~ s{(<attr name="android:[^"]+")\s+format="[^"]*"}{$1}g; $b =~ s{<attr format="[^"]*"\s+(name="android:[^"]+")}{<attr $1}g; $b /gse;'
      # aapt 1 rejects an @id/x used before the @+id/x that creates it: declare them all
      mkdir -p "$d/res/values"
      { echo '<?xml version="1.0" encoding="utf-8"?><resources>'
        grep -rhoE '@\+id/[A-Za-z0-9_]+' "$d/res" 2>/dev/null | sed 's/@+id\///' | sort -u | sed 's/.*/<item type="id" name="&"\/>/'
        echo '</resources>'; } > "$d/res/values/zz_gen_ids.xml" 2>/dev/null || true
    fi
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    ress+=(-S "$d/res")
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | sed 's/package="//;s/"//')
    pkgs+=("$p")
  fi
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$A/assets/"
done
[ -d src/main/assets ] && cp -r src/main/assets/. "$A/assets/"
{ echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  { grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res 2>/dev/null || true; } | sed 's/@+id\///' | sort -u | sed 's/.*/<item type="id" name="&"\/>/'
  echo '</resources>'; } > "$A/ids/values/gen_ids.xml"
extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf "$G"; mkdir -p "$G"
aapt package -f -m --auto-add-overlay --no-crunch --min-sdk-version 21 --target-sdk-version 34 \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -S src/main/res -S "$A/ids" "${ress[@]}" \
  -A "$A/assets" -J "$G" --extra-packages "$extra" -F "$A/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$PWD/$A/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$A/assets
android_custom_package=net.vtr.softphone
P
touch "$stamp"
