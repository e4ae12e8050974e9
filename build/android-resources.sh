#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved, puts their classes on the class paths and runs aapt
# over the app's, the stand-ins' and the libraries' resources: R classes for every package and
# the resource APK that Robolectric reads. Called by Maven at generate-sources.
set -euo pipefail
framework=$1
target=target
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_dirs=()
packages=(com.pes.androidmaterialcolorpickerdialog)
unpack() { # $1 = aar, $2 = classes dir
    local aar=$1 dir="$target/aar/$(basename "$1" .aar)"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        if [ -f "$dir/classes.jar" ]; then (cd "$2" && jar xf "$OLDPWD/$dir/classes.jar"); fi
        rm -rf "$2/META-INF"
    fi
    [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
    if [ -f "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
    return 0
}

main_aars=$(tr ':' '\n' < "$target/aars-main.txt" | sort)
for aar in $main_aars; do unpack "$aar" "$target/classes"; done
# AARs that only the tests need (androidx.test monitor for Robolectric)
for aar in $(tr ':' '\n' < "$target/aars-test.txt" | sort); do
    grep -qxF "$aar" <<< "$main_aars" || (cd "$target/test-classes" && dir="$OLDPWD/$target/aar/$(basename "$aar" .aar)" \
        && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar") && { [ ! -f "$dir/classes.jar" ] || jar xf "$dir/classes.jar"; })
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res "${res_dirs[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.logic.qrcode.barcode.reader.pro
EOF
