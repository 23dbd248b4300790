#!/usr/bin/env bash
# Links the app's resources with Debian's aapt 1 against its framework-res.apk: the app's res and
# assets over the unpacked AARs' res. The ids that the committed R.java files hold are pinned by a
# public.xml made from them; R classes are generated only for the library packages. Writes the
# .ap_ and the test_config.properties through which Robolectric finds the app.
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd)
src="$app/../src/main"
target="$app/target"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/tmp" "$target/pins/res/values" "$target/test-classes/com/android/tools"

libres=()
packages=()
for dir in "$app"/../libs/target/aar/*/; do
    [ -d "$dir/res" ] && libres+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        pkg=$(grep -oE 'package="[^"]+"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        [ "$pkg" != androidx.fragment ] && packages+=("$pkg")
    fi
done

link() { # link OUT [extra aapt args]: one aapt run over every resource folder
    local out=$1; shift
    aapt package -f --auto-add-overlay -M "$src/AndroidManifest.xml" -I "$framework" \
        -S "$target/pins/res" -S "$src/res" "${libres[@]}" -F "$out" "$@"
}

# Pass 1, unpinned: which resources exist, under their real names (styles have dots).
printf '<resources/>\n' > "$target/pins/res/values/public.xml"
link "$target/unpinned.ap_"
aapt dump resources "$target/unpinned.ap_" \
    | sed -nE 's#^ *spec resource 0x[0-9a-f]+ [^:]+:([a-z]+)/([^:]+):.*#\1 \2#p' | sort -u > "$target/defined.txt"

# Pins: every committed R field whose resource is defined keeps its id; anim (0x01) cannot be
# pinned with aapt 1, so each type without a pin gets one: at its committed type id, or at a free one.
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    awk -v defined="$target/defined.txt" '
        BEGIN {
            while ((getline line < defined) > 0) {
                split(line, f, " "); key = f[1] " " f[2]; gsub(/\./, "_", key); real[key] = f[2]; types[f[1]] = 1
            }
            split("04 0a 0c 0f 10 13 15 16 17 18 19 1a", free, " ")
        }
        /public static final class/ { type = $5 }
        /public static int [A-Za-z0-9_]+ = [0-9]+;/ {
            name = $4; value = $6; sub(/;/, "", value)
            id = sprintf("0x%08x", value)
            tid = substr(id, 5, 2); named[tid] = 1; typeid[type] = tid
            if ((type " " name) in real && tid != "01" && !((type " " name) in done)) {
                done[type " " name] = 1; pinned[type] = 1
                printf "    <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", type, real[type " " name], id
                if (type == "id") printf "    <item type=\"id\" name=\"%s\"/>\n", name
            }
        }
        END {
            n = 1
            for (t in types) {
                if (t in pinned) continue
                if (t in typeid && typeid[t] != "01") tid = typeid[t]
                else { while (free[n] in named) n++; tid = free[n++] }
                for (k in real) if (index(k, t " ") == 1) { first = real[k]; break }
                printf "    <public type=\"%s\" name=\"%s\" id=\"0x7f%s0000\"/>\n", t, first, tid
            }
        }' "$src/java/com/example/soundshow/R.java" "$src/java/androidx/fragment/R.java"
    echo '</resources>'
} > "$target/pins/res/values/public.xml"

# Pass 2, pinned: the .ap_ with the assets, and R classes for the library packages.
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
assets=()
[ -d "$src/assets" ] && assets=(-A "$src/assets")
link "$target/soundshow.ap_" "${assets[@]}" -m -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -f "$target/generated-sources/r/com/example/soundshow/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$src/AndroidManifest.xml
android_resource_apk=$target/soundshow.ap_
android_custom_package=com.example.soundshow
PROPS
