#!/usr/bin/env bash
# Called by Maven (generate-sources). Unpacks the AARs that maven-dependency-plugin copied into
# target/aar: their classes go to target/classes, their res/ and src/main/res are compiled and
# linked by Debian's aapt2 into target/res.ap_ (read by Robolectric), with every R class in
# target/generated-sources/r sharing one set of ids.
# The old android.support libraries that material-dialogs needs keep their classes, but their res/
# is left out: it clashes with androidx's, whose resources of the same names their R classes take.
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
T=target
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/res"
packages=agreementres:notificationres
overlays=()
for aar in "$T"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    (cd "$T/classes" && unzip -q -o "../aar/$name/classes.jar")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages:$package"
        case "$package" in android.support.*) continue ;; esac
        aapt2 compile --dir "$dir/res" -o "$T/res/$name.zip"
        overlays+=(-R "$T/res/$name.zip")
    fi
done
aapt2 compile --dir src/main/res -o "$T/res/main.zip"
aapt2 link --auto-add-overlay --manifest src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    --java "$T/generated-sources/r" --extra-packages "$packages" \
    "${overlays[@]}" -R "$T/res/main.zip" -o "$T/res.ap_"
