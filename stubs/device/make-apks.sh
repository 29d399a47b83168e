#!/usr/bin/env bash
# Builds the stand-in phone's small APKs from src/<package>/ (AndroidManifest.xml and smali/) into
# the device paths that packages.txt names. The built APKs are committed, so runs and CI need
# neither tool. Needs Debian's aapt and android-framework-res, Maven (for org.smali:smali) and zip.
set -euo pipefail
cd "$(dirname "$0")"
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
cat > "$work/pom.xml" <<'POM'
<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
<groupId>stub</groupId><artifactId>smali</artifactId><version>1</version>
<dependencies><dependency><groupId>org.smali</groupId><artifactId>smali</artifactId><version>2.5.2</version></dependency></dependencies></project>
POM
mvn -B -q -f "$work/pom.xml" dependency:copy-dependencies -DoutputDirectory="$work/lib"
while read -r pkg path; do
  out="$PWD$path"
  mkdir -p "$(dirname "$out")" "$work/$pkg"
  java -cp "$work/lib/*" org.jf.smali.Main assemble -o "$work/$pkg/classes.dex" "src/$pkg/smali"
  aapt package -f -M "src/$pkg/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$out"
  (cd "$work/$pkg" && zip -q "$out" classes.dex)
  echo "built $path"
done < packages.txt
