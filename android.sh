#!/usr/bin/env bash
# Part of the Maven build (generate-sources): puts the classes of the androidx AARs that
# maven-dependency-plugin copied to target/aar on the class paths, and makes the R classes and the
# resource APK that Robolectric loads with Debian's aapt.
set -euo pipefail
t=target
rm -rf "$t/aar/x" "$t/generated-sources/r" "$t/aapt"
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/aapt"
res=() packages=()
for aar in "$t"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    x="$t/aar/x/$name"
    mkdir -p "$x" && unzip -q -o "$aar" -d "$x"
    if [ -f "$t/aar/main/$name.aar" ]; then dest="$t/classes"; else dest="$t/test-classes"; fi
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    # Test-only AARs bring classes alone; the main AARs also bring resources and an R class.
    [ "$dest" = "$t/classes" ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
    [ -d "$x/res" ] || continue
    # Debian's aapt wants ids as items, and knows no attribute newer than its framework-res.apk.
    find "$x/res" -name '*.xml' -exec sed -i \
        -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
        -e 's/android:lStar="[^"]*"//g' -e '/name="android:lStar"/d' {} +
    res+=(-S "$x/res")
done
cp src/main/AndroidManifest.xml "$t/aapt/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/aapt/resources.ap_" --extra-packages "$extra"
