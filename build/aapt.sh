#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied and runs Debian's aapt over the app's and the AARs'
# resources: R classes for the app and each library package, and the binary resources Robolectric loads.
# Usage: aapt.sh BUILD_DIR
set -euo pipefail
out=$1
root=$(cd "$(dirname "$0")/.." && pwd)
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
res_args=()
packages=()
for aar in "$out"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/aar/$name"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    # androidx.test comes with Robolectric: its classes belong on the test class path only.
    case "$name" in
        androidx.test.*) classes="$out/test-classes" ;;
        *) classes="$out/classes" ;;
    esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    if [ -d "$dir/res" ] && [ "$classes" = "$out/classes" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
    $([ -d "$root/src/main/assets" ] && echo -A "$root/src/main/assets") \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$extra"
# The first commit holds its own Manifest.java; aapt's copy would be a second one.
rm -f "$out/generated-sources/r/com/quaravik/tuan/Manifest.java"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.quaravik.tuan
PROPS
