#!/usr/bin/env bash
# Run by the pom at generate-sources: unpacks each AAR's classes (Maven puts no AAR on a class path),
# makes R for the app and every AAR package with one aapt call, and writes Robolectric's test config.
set -e
t=target
framework_res=$1
rm -rf $t/aar
mkdir -p $t/classes $t/test-aar-classes $t/generated-sources/r $t/robolectric $t/test-classes/com/android/tools
res=''
pkgs=''
for a in $t/aars/*/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    mkdir -p "$d"
    unzip -qo "$a" -d "$d"
    out=$t/classes
    case $a in */test/*) out=$t/test-aar-classes;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$out"
    done
    case $a in */test/*) continue;; esac
    [ -d "$d/res" ] && res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -M src/main/AndroidManifest.xml \
    -S src/main/res $res -A src/main/assets -I "$framework_res" \
    -J $t/generated-sources/r -F $t/robolectric/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$t/robolectric/resources.ap_
android_custom_package=mobile.codechefamit.pubgcontest
END
