#!/usr/bin/env bash
# Makes R.java and the resource apk with Debian's aapt from the app's res and the res of each AAR
# (Maven leaves AARs whole), so that the AARs' own R classes exist too. All res go into one
# folder first: aapt with several -S folders resolves the libraries' attributes only now and then.
# Usage: aapt.sh <target dir> <framework-res.apk> <extra R packages of the app, ':'-separated>
set -euo pipefail
shopt -s nullglob
target=$1; framework=$2; extra=$3
cd "$(dirname "$0")"
merged=$target/merged-res
rm -rf "$merged" "$target/aar-res" && mkdir -p "$merged"
packages=$extra
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -l "$aar" | grep ' res/' >/dev/null || continue
    mkdir -p "$target/aar-res/$name" && unzip -q -o "$aar" 'res/*' -d "$target/aar-res/$name"
    # Debian's aapt is older than these AARs: <id> tags, formats on android: attrs and
    # android:lStar (API 31) it refuses
    find "$target/aar-res/$name/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g; s#<attr name="android:lStar"\s*/>##g; s#<item name="android:lStar">[^<]*</item>##g' {} +
    for dir in "$target/aar-res/$name/res"/*/; do
        type=$(basename "$dir")
        mkdir -p "$merged/$type"
        for f in "$dir"*; do
            case $type in
                values*) cp "$f" "$merged/$type/$name-$(basename "$f")" ;;
                *) cp "$f" "$merged/$type/" ;;
            esac
        done
    done
    pkg=$(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2)
    # androidx.lifecycle.runtime.R is the project's own file (src/main/java), with its id pinned
    [ "$pkg" = androidx.lifecycle.runtime ] || packages=$packages:$pkg
done
cp -r src/main/res/. "$merged/"
mkdir -p "$target/generated-sources/r"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --no-version-vectors -J "$target/generated-sources/r" \
    -M src/main/AndroidManifest.xml -S "$merged" "${assets[@]}" -I "$framework" \
    --extra-packages "${packages#:}" -F "$target/resources.ap_"
