#!/usr/bin/env bash
# Unpacks each AAR into target/aar/<name> (res/, R.txt and manifest for aapt) and merges its
# classes.jar and libs/*.jar into target/classes; the test-only AARs go to target/test-libs.
set -euo pipefail
cd "$(dirname "$0")/target"

merge() { # merge JAR DIR: unpacks a jar's classes into DIR, keeping META-INF/*.kotlin_module
    (cd "$2" && jar xf "$1" && rm -f META-INF/MANIFEST.MF)
}

rm -rf aar test-libs
mkdir -p aar classes test-libs
for f in aar-files/*.aar; do
    name=$(basename "$f" .aar)
    mkdir -p "aar/$name"
    (cd "aar/$name" && jar xf "../../$f")
    for j in "aar/$name/classes.jar" aar/"$name"/libs/*.jar; do
        [ -f "$j" ] && merge "$PWD/$j" classes
    done
done
for f in test-aar-files/*.aar; do
    mkdir -p tmp && (cd tmp && jar xf "../$f" classes.jar) && merge "$PWD/tmp/classes.jar" test-libs && rm -rf tmp
done

# Three things in the AARs' resources that Debian's aapt 1 rejects, rewritten in these copies:
# <id name=".."/> tags, constraintlayout's redefined android: attrs, and material's @id use
# before any @+id.
grep -rl '<id name=' aar/*/res/values* | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
sed -i -E 's#<attr format="[^"]*" name="(android:[^"]*)"\s*/>#<attr name="\1"/>#g; s#<attr name="(android:[^"]*)" format="[^"]*"\s*/>#<attr name="\1"/>#g' \
    aar/constraintlayout-*/res/values/values.xml
material=$(ls -d aar/material-*)
ids=$(grep -rhoE '@id/[A-Za-z0-9_]+' "$material/res/layout"* | sort -u | sed -E 's#@id/##')
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    for id in $ids; do echo "    <item type=\"id\" name=\"$id\"/>"; done
    echo '</resources>'
} > "$material/res/values/aapt_ids.xml"
