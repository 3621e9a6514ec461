#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after dependency:copy-dependencies has
# copied the .aar files to target/aar/main (compile+runtime) and target/aar/test (test).
#  1) unpacks each .aar and copies its classes (classes.jar + libs/*.jar) into
#     target/classes (main aars) or target/test-classes (test aars), so kotlinc, javac
#     and surefire/Robolectric all see them;
#  2) runs Debian's aapt (v1) on the app's res + the main aars' res: R.java for the app
#     package and every aar package (--extra-packages) into target/generated-sources/r,
#     and the binary resource table target/android/resources.ap_ that Robolectric loads.
#  Debian's framework-res.apk is Android 10 (API 29); attributes added in API 30-35 (android:lStar,
#  ...) are supplied by target/android/framework-supplement.apk, a resource-only package "android"
#  built here with their real ids, read from android.R$attr of the android-all jar (javap).
# usage: android-prepare.sh <project.basedir> <project.build.directory> <framework-res.apk> <android-all.jar>
set -euo pipefail
BASE=$1; T=$2; FW=$3; ANDROID_ALL=$4
MANIFEST=$BASE/src/main/AndroidManifest.xml
RES=$BASE/src/main/res
GEN=$T/generated-sources/r
OUT=$T/android
mkdir -p "$OUT"

# android: attributes known to Debian's framework-res.apk, and the supplement for newer ones
FWATTRS=$OUT/framework-attrs.txt
SUPP=$OUT/framework-supplement.apk
if [ ! -s "$SUPP" ] || [ "$ANDROID_ALL" -nt "$SUPP" ] || [ "$FW" -nt "$SUPP" ]; then
  aapt dump resources "$FW" | grep -o 'android:attr/[A-Za-z0-9_]*' | sed 's#android:attr/##' | sort -u > "$OUT/fw-res-attrs.txt"
  javap -constants -cp "$ANDROID_ALL" 'android.R$attr' \
    | sed -n 's/.*public static final int \([A-Za-z0-9_]*\) = \(-\{0,1\}[0-9]*\);/\1 \2/p' | sort > "$OUT/android-all-attrs.txt"
  rm -rf "$OUT/supplement"; mkdir -p "$OUT/supplement/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />' > "$OUT/supplement/AndroidManifest.xml"
  awk 'NR==FNR { known[$1]=1; next } !($1 in known) {
         printf "  <attr name=\"%s\" />\n  <public type=\"attr\" name=\"%s\" id=\"0x%08x\" />\n", $1, $1, $2 }' \
    "$OUT/fw-res-attrs.txt" "$OUT/android-all-attrs.txt" > "$OUT/supplement/attrs.part"
  { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'; cat "$OUT/supplement/attrs.part"; echo '</resources>'; } \
    > "$OUT/supplement/res/values/attrs.xml"
  aapt package -f -x -M "$OUT/supplement/AndroidManifest.xml" -S "$OUT/supplement/res" -F "$SUPP"
  { cat "$OUT/fw-res-attrs.txt"; awk '{print $1}' "$OUT/android-all-attrs.txt"; } | sort -u > "$FWATTRS"
fi

# aar res are written for aapt2 and a newer framework; make them digestible for aapt v1:
#  - <id name="x"/> (aapt2 only)  ->  <item type="id" name="x"/>
#  - drop uses of android: attributes that neither framework knows (none seen so far):
#    <attr name="android:X"/> in styleables, <item name="android:X"> in styles, android:X="" in xml
sanitize_res() {
  local files
  files=$(find "$1" -name '*.xml')
  [ -n "$files" ] || return 0
  # shellcheck disable=SC2086
  FWATTRS="$FWATTRS" perl -0pi -e '
    BEGIN { local $/ = "\n"; open(my $f, "<", $ENV{FWATTRS}) or die; %k = map { chomp; ($_ => 1) } <$f>; close $f; }
    s{<id\s+name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g;
    s{\s*<attr\s+name="android:(\w+)"\s*/>}{ $k{$1} ? $& : "" }ge;
    s{\s*<item\s+name="android:(\w+)"[^>]*>.*?</item>}{ $k{$1} ? $& : "" }gse;
    s{\s+android:(\w+)="[^"]*"}{ $k{$1} ? $& : "" }ge;
  ' $files
}

# unpack each copied .aar into target/aar/<scope>/<groupId.artifactId-version>/
for scope in main test; do
  for a in "$T"/aar/$scope/*.aar; do
    [ -f "$a" ] || continue
    d=${a%.aar}
    if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"
      unzip -qo "$a" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' 'jni/*' 2>/dev/null || true
      if [ "$scope" = main ] && [ -d "$d/res" ]; then sanitize_res "$d/res"; fi
    fi
  done
done

extract_classes() {   # $1 = unpacked-aar root, $2 = destination class dir
  mkdir -p "$2"
  local d j
  for d in "$1"/*/; do
    [ -d "$d" ] || continue
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && [ "$(wc -c < "$j")" -gt 22 ] || continue   # 22 bytes = empty zip
      unzip -qo "$j" -d "$2"
    done
  done
  rm -rf "$2/META-INF/MANIFEST.MF" "$2"/META-INF/*.SF "$2"/META-INF/*.RSA "$2"/META-INF/*.DSA "$2/module-info.class"
}
extract_classes "$T/aar/main" "$T/classes"
extract_classes "$T/aar/test" "$T/test-classes"

# res dirs of the main aars (after the app's own: lower priority) and the packages that get an R class
LIB_RES=(); PKGS=()
for d in "$T"/aar/main/*/; do
  [ -d "$d" ] || continue
  if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ]; then LIB_RES+=(-S "${d}res"); fi
  if [ -s "${d}R.txt" ] || [ -d "${d}res" ]; then
    pkg=$(tr '\n' ' ' < "${d}AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    if [ -n "$pkg" ]; then PKGS+=("$pkg"); fi
  fi
done
PKGS+=(com.pritanor.android.smartechpush)   # R of the push SDK, whose resources are the app's
# the npm packages' res, as React Native's autolinking builds them (node_modules, from package.json)
LIB_RES+=(-S "$BASE/node_modules/@react-native-community/datetimepicker/android/src/main/res")
PKGS+=(com.reactcommunity.rndatetimepicker)
EXTRA=()
if [ ${#PKGS[@]} -gt 0 ]; then EXTRA=(--extra-packages "$(IFS=:; echo "${PKGS[*]}")"); fi

rm -rf "$GEN"; mkdir -p "$GEN"
rc=0
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -S "$RES" "${LIB_RES[@]}" -I "$FW" -I "$SUPP" \
  -J "$GEN" "${EXTRA[@]}" -F "$OUT/resources.ap_" 2> "$OUT/aapt.log" || rc=$?
# the two "android" packages make aapt warn once per newer attribute ("ResourceType W ... beyond type entryCount")
grep -v '^ResourceType W' "$OUT/aapt.log" >&2 || true
[ $rc -eq 0 ] || exit $rc
echo "android-prepare: $(find "$GEN" -name R.java | wc -l) R.java, $(( ${#LIB_RES[@]} / 2 )) aar res dir(s) -> $OUT/resources.ap_"
