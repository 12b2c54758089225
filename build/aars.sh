#!/usr/bin/env bash
# Build step (antrun, generate-sources): unpacks the aars Maven copied, merges their classes into the
# class folders, and packages the resources with Debian's aapt into target/resources.ap_ and R sources.
set -euo pipefail
T=target; FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar $T/generated-sources/r
res_args=(); pkgs=()
for aar in $T/all-aars/*.aar; do
  name=$(basename "$aar" .aar); d=$T/aar/$name
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    out=$T/classes; [ -f "$T/aars/$name.aar" ] || out=$T/test-classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && { unzip -q -o "$j" -d "$out" || [ $? -eq 11 ]; }; done
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e 's#<attr name="android:lStar"\s*/>##g' {} +
    fi
  fi
  [ -f "$T/aars/$name.aar" ] || continue
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I $FW -F $T/resources.ap_ -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -f $T/generated-sources/r/com/calravel/R.java
for r in $(grep -rl 'ColorStateListItem_lStar' $T/generated-sources/r); do
  grep -q 'ColorStateListItem_android_lStar' "$r" || sed -i -E \
    's#(public static (final )?int ColorStateListItem_lStar\s*=\s*[0-9]+;)#\1 public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;#' "$r"
done
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.calravel
EOP
