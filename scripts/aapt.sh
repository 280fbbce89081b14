#!/bin/bash
# Runs Debian's aapt once over the app's manifest and res/, and every unpacked AAR's res/, making all the
# R classes (one set of ids) under <target>/generated-sources/r and the compiled resources <target>/app.ap_.
# It first unpacks each AAR that Maven copied (<target>/aar-files, <target>/test-aar-files) into a folder of
# its own (<target>/aars, <target>/test-aars).
# Usage: scripts/aapt.sh <target dir> <framework-res.apk>
set -e
cd "$(dirname "$0")/.."
target=$(realpath "$1")
framework=$2
for kind in aar test-aar; do
    for file in "$target/$kind-files"/*.aar; do
        [ -e "$file" ] || continue
        dir="$target/${kind}s/$(basename "$file" .aar)"
        [ -d "$dir" ] || (mkdir -p "$dir" && cd "$dir" && jar xf "$file")
    done
done
args=(-S res)
packages=(mobi.renrodor.advertise mobi.elrora.appbackup mobi.elrora.wifitransfer)
for aar in "$target"/aars/*/; do
    [ -d "$aar/res" ] && args+=(-S "$aar/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
done
[ -d assets ] && args+=(-A assets)
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml "${args[@]}" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/app.ap_" --extra-packages "$extra"
