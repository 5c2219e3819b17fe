#!/usr/bin/env bash
# Takes the unpacked AARs into the build: their classes onto the class path, their res/ and
# packages into aapt, which makes R.java (final ids) and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t=$root/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

# each AAR unpacked beside itself
for aar in "$t"/aars/*/*.aar; do
    dir=${aar%.aar}
    [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
done

res_args=(-S src/main/res)
pkgs=()
for aar in "$t"/aars/main/*.aar; do
    aar=${aar%.aar}
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$t/classes"
    [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] && res_args+=(-S "$aar/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
done
for aar in "$t"/aars/test/*.aar; do
    aar=${aar%.aar}
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$t/test-classes"
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
# aapt also writes a Manifest.java of the declared permissions for each package; the app keeps
# its own, checked in (com.ts.transer.Manifest), so these go
find "$t/generated-sources/r" -name Manifest.java -delete

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.ts.transer
PROPS
