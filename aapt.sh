#!/usr/bin/env bash
# Makes R.java and the resource apk with Debian's aapt: the app's res first, then the res of each
# AAR (Maven leaves AARs whole), so that the AARs' own R classes exist too.
# Usage: aapt.sh <target dir> <framework-res.apk> <extra R packages of the app, ':'-separated>
set -euo pipefail
target=$1; framework=$2; extra=$3
cd "$(dirname "$0")"
args=(-S src/main/res)
packages=$extra
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -l "$aar" | grep ' res/' > /dev/null || continue  # not grep -q: with pipefail, unzip's SIGPIPE would skip the AAR at random
    rm -rf "$target/aar-res/$name" && mkdir -p "$target/aar-res/$name"
    unzip -q -o "$aar" 'res/*' -d "$target/aar-res/$name"
    # Debian's aapt is older than these AARs: <id> tags and formats on android: attrs it refuses
    # (and android:lStar, an API 31 attr that core 1.8 styles reference: dropped)
    find "$target/aar-res/$name/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g; s#<attr name="android:lStar"\s*/>##g' {} +
    args+=(-S "$target/aar-res/$name/res")
    pkg=$(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2)
    # androidx.lifecycle.runtime.R is the project's own file (src/main/java), with its id pinned
    [ "$pkg" = androidx.lifecycle.runtime ] || packages=$packages:$pkg
done
mkdir -p "$target/generated-sources/r"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$target/generated-sources/r" \
    -M src/main/AndroidManifest.xml "${args[@]}" "${assets[@]}" -I "$framework" \
    --extra-packages "${packages#:}" -F "$target/resources.ap_"
