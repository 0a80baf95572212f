#!/bin/bash
# Run by maven-antrun-plugin in generate-sources.
#  1. unpack each target/aars/*.aar (copied there by maven-dependency-plugin) into target/aar/<name>/
#  2. unzip its classes.jar and libs/*.jar into target/classes: Maven puts no AAR on a class path
#  3. aapt (v1, Debian) -> R.java for the app, every library package and com.brasaren.myelsalib,
#     and target/resources.apk for Robolectric (see src/test/resources/com/android/tools/test_config.properties)
set -euo pipefail
BASE=$1; TARGET=$2; FRAMEWORK=$3
EXTRA_OWN_PACKAGES="com.brasaren.myelsalib"   # the maker's library: its strings live in the app's res

AARS=$TARGET/aars; OUT=$TARGET/aar; CLASSES=$TARGET/classes; GEN=$TARGET/generated-sources/r
mkdir -p "$OUT" "$CLASSES" "$GEN"

res_args=(-S "$BASE/src/main/res")   # first -S wins: the app's res override the libraries'
packages=()
for aar in "$AARS"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$OUT/$name
  if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$CLASSES" -x 'META-INF/MANIFEST.MF'
    done
    # aapt v1 does not know two aapt2-isms found in AAR values: <id name=".."/> (savedstate,
    # lifecycle 2.3) and a format= on an android: attr inside declare-styleable (constraintlayout 2)
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    fi
    # aapt v1 wants an id defined before an "@id/x" refers to it (material's layouts refer forward)
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -not -path '*/values*/*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
    touch "$dir/.unpacked"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  # an R class only for libraries that use resources (non-empty R.txt), as the Android Gradle plugin does
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
packages+=($EXTRA_OWN_PACKAGES)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -I "$FRAMEWORK" \
  -J "$GEN" \
  --extra-packages "$extra" \
  -F "$TARGET/resources.apk" > "$TARGET/aapt.log" 2>&1 || { cat "$TARGET/aapt.log"; exit 1; }
echo "aapt: $(ls "$AARS"/*.aar | wc -l) AARs, $(( ${#res_args[@]} / 2 )) res dirs, R.java for $(find "$GEN" -name R.java | wc -l) packages"
