#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class paths, then compiles the
# app's resources with the AARs' into R (every package) and the resource apk Robolectric reads.
set -euo pipefail
base="$(cd "$(dirname "$0")/.." && pwd)"
target="${1:-$base/target}"
aars="$target/aars"
mkdir -p "$target/classes" "$target/aar-test-classes" "$target/generated-sources/r" \
    "$target/test-classes/com/android/tools"

packages="com.alnorel.wordfindlib:com.alnorel.wordswipe"
res_args=()
for aar in "$aars"/*.aar; do
    name="$(basename "$aar" .aar)"
    dir="$aars/$name"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && unzip -qo "$aar")
    fi
    if [ -f "$dir/classes.jar" ]; then
        # androidx.test's monitor and what it pulls in are test dependencies only.
        case "$name" in monitor|tracing|espresso-idling-resource) out="$target/aar-test-classes";; *) out="$target/classes";; esac
        (cd "$out" && unzip -qo "$dir/classes.jar")
    fi
    # The old support library is there for LeakCanary's classes; its resources clash with androidx's.
    case "$name" in support-*) continue;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -f "$dir/AndroidManifest.xml" ]; then
        pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
        [ -n "$pkg" ] && packages="$packages:$pkg"
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" \
    --extra-packages "$packages" 2>&1 | grep -v "nothing matches overlay file" || true
test -f "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.alnorel.wordfind
PROPS
