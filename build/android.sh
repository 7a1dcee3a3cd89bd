#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AndroidX AARs' classes on the class path,
# compiles the resources with Debian's aapt into the apk that Robolectric loads, and generates the
# libraries' R classes. The app's resources keep the ids of the committed R.java (pinned here).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/pins" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/pins/values" "$T/generated-sources/r" "$T/classes" "$T/test-classes" "$T/tmp" "$T/assets"

res=() pkgs=()
for aar in "$T"/aar/all/*.aar; do
  n=$(basename "$aar" .aar) x=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$x"
  dest=$T/test-classes; [ -f "$T/aar/main/$n.aar" ] && dest=$T/classes
  for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
  [ -f "$T/aar/main/$n.aar" ] || continue
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    # aapt1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
    find "$x/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' \
      -e 's#android:lStar#android_lStar#g' {} +
    res+=(-S "$x/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
done

# Pins from the committed R.java: every name there gets exactly its id.
awk '/static final class/ { type=$5 }
     /public static int/ { gsub(/;/, "", $6); name=$4; if (type == "style") gsub(/_/, ".", name); printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, $6
                           if (type == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", $4 }' \
  src/main/java/kr/melnetra/gwiro/R.java > "$T/pins.body"
{ echo '<resources>'; cat "$T/pins.body"; echo '</resources>'; } > "$T/pins/values/public.xml"

# aapt knows API 29's manifest attributes only.
sed -E 's# android:dataExtractionRules="[^"]*"##' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay -M "$T/AndroidManifest.xml" -I "$FW" \
  -S src/main/res -S "$T/pins" "${res[@]}" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -f "$T/generated-sources/r/kr/melnetra/gwiro/R.java" "$T/generated-sources/r/androidx/viewpager/R.java"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=kr.melnetra.gwiro
EOF
