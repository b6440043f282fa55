#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the classpath
# and makes R for the app and every library with Debian's aapt. Run by exec-maven-plugin.
# $1 = project dir, $2 = build dir. The AARs in $2/aars are listed in dependency order by aars.txt.
set -e
base=$1; out=$2
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res="-S $base/src/main/res"; pkgs=""
for name in $(cat "$base/build-tools/aars.txt"); do
    dir="$out/aar/$name"; mkdir -p "$dir"
    (cd "$dir" && jar xf "$out/aars/$name.aar")
    for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$j" ] && (cd "$out/classes" && jar xf "$j")
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res="$res -S $dir/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
done
rm -rf "$out/classes/META-INF/"*.SF "$out/classes/META-INF/"*.RSA
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" $res \
    -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "${pkgs#:}" -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=za.co.melrilor.sos
PROPS
