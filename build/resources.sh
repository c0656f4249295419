#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved and runs Debian's aapt over the app's and the AARs' resources:
# R.java for `app`, for the project's packages that use an R no file holds, and for each AAR's package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# The project's own packages whose code reads an R that no file of theirs holds.
OWN_PACKAGES="d.fad7:d.res:dla.admob:dla.fa:dla.start_app_ads:bratania.android.fad7.widgets"

mkdir -p src/main/assets
stamp=$T/resources.stamp
inputs=$( { cat $T/aars-all.txt; find src/main/res src/main/assets src/main/AndroidManifest.xml build/resources.sh -type f 2>/dev/null | sort | xargs sha1sum; } | sha1sum)
if [ -f $stamp ] && [ "$(cat $stamp)" = "$inputs" ] && [ -f $T/resources.ap_ ]; then exit 0; fi

rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
main=" $(tr ':' ' ' < $T/aars-main.txt) "
res_args=()
extra=$OWN_PACKAGES
for aar in $(tr ':' ' ' < $T/aars-all.txt); do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    unzip -qo "$aar" -d "$dir"
    case "$main" in *" $aar "*) out=$T/classes ;; *) out=$T/test-classes ;; esac
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
    done
    if [ "$out" = "$T/classes" ]; then
        [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
            extra="$extra:$pkg"
        fi
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I $FRAMEWORK \
    -S src/main/res "${res_args[@]}" -A src/main/assets \
    --custom-package app --extra-packages "$extra" \
    -J $T/generated-sources/r -F $T/resources.ap_

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=app
PROPS
echo "$inputs" > $stamp
