#!/bin/bash
# Unpacks the AARs of one scope (main or test) onto the class path and, for main, runs Debian's aapt:
# R classes for the app and every library package, and the resource package Robolectric reads.
# Usage (from the project root): bash src/build/android-res.sh main|test <package>
set -e
scope=$1; pkg=$2
T=target; aars=$T/aar/$scope; x=$T/aar-x/$scope; A=$T/android
if [ "$scope" = main ]; then classes=$T/classes; else classes=$T/test-classes; fi
mkdir -p $classes $A $x
stamp=$A/.stamp-$scope
list=$(ls $aars 2>/dev/null | sort)
unzip=yes
if [ -f $stamp ] && [ "$(cat $stamp)" = "$list" ]; then
  if [ "$scope" = test ] || [ -z "$(find src/main/res src/main/AndroidManifest.xml src/main/assets pom.xml -newer $stamp 2>/dev/null | head -1)" ]; then
    exit 0
  fi
  unzip=no
fi
for f in $list; do
  [ $unzip = yes ] || break
  d=$x/${f%.aar}
  rm -rf $d; mkdir -p $d; unzip -q -o $aars/$f -d $d
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $classes
  for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $classes; done
done
if [ "$scope" = main ]; then
  rm -rf $A/res $A/libres $T/generated-sources/r; mkdir -p $A/res $A/libres $T/generated-sources/r
  [ -d src/main/res ] && cp -r src/main/res/. $A/res/
  # aapt 1 wants an id declared before a plain @id/ reference to it
  grep -rl '"@id/' $A/res 2>/dev/null | xargs -r sed -i 's|"@id/|"@+id/|g'
  resargs="-S $A/res"; extra=""
  for f in $list; do
    d=$x/${f%.aar}
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
    [ -n "$p" ] && extra="$extra $p"
    if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
      cp -r $d/res $A/libres/${f%.aar}
      # aapt 1 rejects a format= on an android: attr that the framework already defines
      find $A/libres/${f%.aar} -path '*values*' -name '*.xml' -exec sed -i -E 's|(<attr [^>]*name="android:[^"]*"[^>]*) format="[^"]*"|\1|g; s|(<attr) format="[^"]*"( name="android:[^"]*")|\1\2|g' {} +
      resargs="$resargs -S $A/libres/${f%.aar}"
    fi
  done
  extra=$(echo $extra | tr ' ' '\n' | sort -u | grep -v "^$pkg$" | tr '\n' ':' | sed 's/:$//')
  sed "s/\${applicationId}/$pkg/g" src/main/AndroidManifest.xml > $A/AndroidManifest.xml
  assets=""; [ -d src/main/assets ] && assets="-A src/main/assets"
  # A resource file that aapt rejects is left out (and named), so that the rest still builds.
  for try in $(seq 1 40); do
    if aapt package -f -m --auto-add-overlay --no-version-vectors -M $A/AndroidManifest.xml \
      -I /usr/share/android-framework-res/framework-res.apk --custom-package $pkg $resargs $assets \
      --extra-packages $extra -J $T/generated-sources/r -F $A/resources.ap_ 2> $A/aapt.log; then break; fi
    cat $A/aapt.log >&2
    bad=$(grep -oE "^$A/res/[^:]+" $A/aapt.log | sort -u)
    [ -n "$bad" ] || exit 1
    for b in $bad; do echo "aapt left out: ${b#$A/}" >&2; rm -f $b; done
  done
  find $T/generated-sources/r -name R.java > $A/r-sources.txt
  javac -nowarn -encoding UTF-8 -d $classes @$A/r-sources.txt
fi
echo "$list" > $stamp
