#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar (their classes onto the class path) and links
# the app's resources with theirs through Debian's aapt into target/resources.apk and R classes.
set -e
shopt -s nullglob
cd "$(dirname "$0")/.."
res=() packages=()
for aar in target/aar/*/*.aar; do
    dir=target/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [[ $aar == */test/* ]] && classes=target/test-classes || classes=target/classes
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $classes
    [ -d "$dir/res" ] || continue
    # aapt 1 does not know <id name=…/> of newer AARs
    for values in "$dir"/res/values*/*.xml; do sed -i 's/<id name=/<item type="id" name=/' "$values"; done
    res+=(-S "$dir/res") packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.apk
# Robolectric reads the manifest and the resource apk from here
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.apk
android_custom_package=fast.hey.vpn
PROPS
