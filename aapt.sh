#!/usr/bin/env bash
# Run by the build (generate-sources): unpacks the support library's AARs, puts their classes on the
# class paths (the test AARs, androidx.test's, apart for surefire) and makes R and the resource apk with Debian's aapt.
set -e
cd "$(dirname "$0")"
res=() packages=
for aar in $(find target/aar/all -name '*.aar' | sort); do
  dir=target/aar/unpacked/${aar#target/aar/all/}
  classes=target/classes
  [[ $aar == */androidx/test/* ]] && classes=target/aar/test-classes
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && packages+=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"):
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "${packages%:}" -J target/generated-sources/r -F target/app.ap_
