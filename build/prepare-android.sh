#!/usr/bin/env bash
# Runs in generate-sources (from exec-maven-plugin), after dependency:copy-dependencies has copied
# every resolved AAR into target/aar-files/main (compile+runtime scope) and target/aar-files/test.
#  0. unzips each AAR into target/aars/<name>/ or target/aars-test/<name>/;
#  1. puts the AARs' classes on the class path: unzips classes.jar (+ libs/*.jar) into
#     target/classes (main AARs) or target/test-classes (test-scope AARs, e.g. androidx.test:monitor);
#  2. runs Debian's aapt over the app's res + every AAR's res: writes R.java for the app
#     and for every library package (--extra-packages) and the resource apk Robolectric loads.
set -euo pipefail
cd "${1:-.}"
T=${2:-target}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }

unzip_classes() { # <aar dir> <dest>
  local j
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
  done
}
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
for kind in main test; do
  out=$T/aars; if [ $kind = test ]; then out=$T/aars-test; fi
  rm -rf "$out"; mkdir -p "$out"
  for f in $T/aar-files/$kind/*.aar; do
    if [ -f "$f" ]; then n=$(basename "$f" .aar); unzip -qo "$f" -d "$out/$n"; fi
  done
done
for d in $T/aars/*/; do unzip_classes "${d%/}" $T/classes; done
for d in $T/aars-test/*/; do if [ -d "$d" ]; then unzip_classes "${d%/}" $T/test-classes; fi; done

# AARs built with aapt2 write <id name="x"/> in values; Debian's aapt (v1) wants <item type="id" .../>
find $T/aars -path '*/res/values*' -name '*.xml' -exec \
  sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +

S=() P=()
for d in $T/aars/*/; do
  d=${d%/}
  if [ -d "$d/res" ]; then S+=(-S "$d/res"); fi
  # a library whose R.txt is not empty references its own R class: let aapt write it
  if [ -s "$d/R.txt" ]; then
    P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done
EXTRA=$(IFS=:; echo "${P[*]}")
A=(); if [ -d src/main/assets ]; then A=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${S[@]}" \
  "${A[@]}" \
  -I "$FW" \
  --extra-packages "$EXTRA" \
  -J $T/generated-sources/r \
  -F $T/resources.ap_
