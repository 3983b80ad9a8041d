#!/usr/bin/env bash
# Unpacks the AARs listed in target/aars.txt: their classes go into target/classes, and their res is
# linked with the app's by Debian's aapt, which writes R for the app and each library package and
# the resources apk that Robolectric reads (target/resources.ap_).
set -euo pipefail
target=$PWD/target
rm -rf "$target/aars" "$target/generated-sources/r"
mkdir -p "$target/aars" "$target/classes" "$target/generated-sources/r"
resources=(-S src/main/res)
packages=()
IFS=: read -ra aars < "$target/aars.txt" || true # the list has no closing newline
for aar in "${aars[@]}"; do
    dir=$target/aars/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$target/classes" && jar xf "$dir/classes.jar")
    fi
    if [ -d "$dir/res" ]; then
        # aapt v1 cannot read <id name=.../> in values files.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' {} +
        resources+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
