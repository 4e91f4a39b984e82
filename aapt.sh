#!/usr/bin/env bash
# Run by the build (maven-antrun-plugin, generate-resources). Unpacks the AARs that
# maven-dependency-plugin copied: their classes go on the classpath (target/classes, or
# target/test-classes for the test-only ones), and Debian's aapt merges their res/ with the app's
# into target/resources.ap_, which Robolectric loads. aapt also writes the libraries' R classes,
# compiled here; the app's own R is src/main/java/com/jalderia/tornadowatch/R.java, as written.
set -euo pipefail
cd target
rm -rf aar r && mkdir -p aar r classes test-classes
res=() pkgs=()
for f in aars/*.aar test-aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  out=classes; [[ $f == test-aars/* ]] && out=test-classes
  unzip -qo "$d/classes.jar" -d $out
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
done
# aapt 1 knows neither aapt2's <id name=".."/> nor android:lStar (API 31).
sed -i 's/<id name=/<item type="id" name=/; /android:lStar/d' aar/*/res/values/values.xml
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -m -J r -F resources.ap_
rm r/com/jalderia/tornadowatch/R.java
javac -nowarn -d classes $(find r -name R.java)
