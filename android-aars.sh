#!/usr/bin/env bash
# Usage: android-aars.sh BASEDIR TARGETDIR [JAVA_PACKAGE_NEEDING_R ...]
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin wrote
# target/aar-main.list (the app's AARs, class-path order) and target/aar-all.list
# (the same plus test-only AARs such as androidx.test:monitor).
#  1. unzip every AAR into target/aar/NN-artifactId-version/ (NN: three AARs are "runtime-1.1.1")
#  2. its classes.jar + libs/*.jar -> target/classes (test-only AARs -> target/test-classes)
#  3. one aapt run: app res first (wins), then each app AAR's res as an overlay; R.java for the
#     manifest package and, via --extra-packages, for every library package and the given packages
#  4. com/android/tools/test_config.properties for Robolectric (binary resources)
set -euo pipefail
shopt -s nullglob
BASE=$1; TARGET=$2; shift 2
MANIFEST=$BASE/src/main/AndroidManifest.xml
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
GEN=$TARGET/generated-sources/r
manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }

rm -rf "$TARGET/aar" "$GEN"
mkdir -p "$TARGET/aar" "$TARGET/classes" "$TARGET/test-classes/com/android/tools" "$GEN"

main=" $(tr ':' ' ' < "$TARGET/aar-main.list") "
res_args=()
pkgs=("$@")
n=0
for aar in $(tr ':' ' ' < "$TARGET/aar-all.list"); do
  n=$((n + 1))
  dir=$TARGET/aar/$(printf %02d $n)-$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  if [[ $main == *" $aar "* ]]; then out=$TARGET/classes; else out=$TARGET/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    unzip -q -o "$jar" -d "$out"
  done
  [[ $out == "$TARGET/classes" ]] || continue      # test-only AAR: classes only
  if [[ -d $dir/res && -n $(ls -A "$dir/res") ]]; then res_args+=(-S "$dir/res"); fi
  if [[ -s $dir/R.txt ]]; then pkgs+=("$(manifest_package "$dir/AndroidManifest.xml")"); fi
done

aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK" \
  -S "$BASE/src/main/res" "${res_args[@]}" \
  -J "$GEN" -F "$TARGET/resources.ap_" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)"

cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$TARGET/resources.ap_
android_custom_package=$(manifest_package "$MANIFEST")
PROPS
