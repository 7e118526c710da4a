#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, their res
# is compiled by Debian's aapt with src/main/res into the R classes and the resource apk that
# Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -e
out=target
res="-S src/main/res"
packages=com.google.android.material
for aar in $out/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d $out/classes
  if [ -d "$dir/res" ]; then
    # aapt (v1) reads ids only as <item type="id" .../>.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  fi
done
rm -rf $out/r
mkdir -p $out/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk -J $out/r -F $out/resources.apk \
  --extra-packages $packages
javac -nowarn -d $out/classes $(find $out/r -name R.java)
