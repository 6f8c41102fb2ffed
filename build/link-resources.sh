#!/usr/bin/env bash
# Links the app's resources with those of every unpacked AAR through Debian's aapt:
# writes R for ru.madiv.salam.taxi and the libraries' packages, and the resource apk Robolectric reads.
# Arguments: the folder of unpacked AARs, framework-res.apk, the folder for R, the apk to write.
set -euo pipefail
aars=$1 framework=$2 rdir=$3 apk=$4
top=$(cd "$(dirname "$0")/.." && pwd)
args=() packages=()
for dir in "$aars"/*/; do
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    [ -f "$dir/AndroidManifest.xml" ] &&
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${args[@]}" \
    -I "$framework" -J "$rdir" -F "$apk" --extra-packages "$extra"
