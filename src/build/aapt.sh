#!/bin/bash
# Unpacks the AARs that Maven copied into target/aar (app) and target/aar-test (tests),
# puts their classes on the class path and packs the resources with Debian's aapt.
set -e
cd "$(dirname "$0")/../.."
T=target
rm -rf $T/aar-x $T/generated-sources/aapt && mkdir -p $T/aar-x $T/classes $T/test-classes $T/generated-sources/aapt
res=() pkgs=()
unpack() {  # aar, class folder
    local name=$(basename "$1" .aar) dir=$T/aar-x/$(basename "$1" .aar)
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
}
for aar in $T/aar/*.aar; do unpack "$aar" $T/classes; done
for aar in $T/aar-test/*.aar; do [ -f $T/aar/$(basename "$aar") ] || unpack "$aar" $T/test-classes; done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -F $T/resources.ap_ -J $T/generated-sources/aapt ${extra:+--extra-packages $extra}
# Robolectric lists an asset folder's subfolders only from directory entries, which aapt does not write
jar --update --no-manifest --no-compress --file $T/resources.ap_ -C src/main assets
# the app's R is kept by hand
rm -f $T/generated-sources/aapt/com/apps/bsideme/gennadygolovkin/R.java
find $T/generated-sources/aapt -name Manifest.java -delete
