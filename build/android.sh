#!/bin/bash
# Build step (generate-sources, after the AARs are copied and jetified): puts each AAR's classes on the class
# path, links all resources with Debian's aapt2 into target/resources.ap_ and the R classes of the app and of
# each library package, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/res-flat" "$T/generated-sources/r"
libs=() assets=() pkgs=()
for aar in "$T"/aar/*.aar "$T"/aar-jetified/*.aar; do
    n=$(basename "$aar" .aar); d=$T/aar-x/$n
    if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
        rm -rf "$d" "$T/res-flat/$n.zip"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
        # framework resources above API 29 are not in Debian's framework-res.apk
        find "$d/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} + 2>/dev/null || true
        case $n in *.monitor-*) dest=$T/test-classes;; *) dest=$T/classes;; esac
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
        done
        rm -f "$dest/module-info.class" "$dest"/META-INF/versions/*/module-info.class
    fi
    case $n in *.monitor-*) continue;; esac
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        [ -f "$T/res-flat/$n.zip" ] || aapt2 compile --dir "$d/res" -o "$T/res-flat/$n.zip"
        libs+=(-R "$T/res-flat/$n.zip")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
    [ -d "$d/assets" ] && assets+=(-A "$d/assets")
done
rm -f "$T/res-flat/app.zip"
aapt2 compile --dir src/main/res -o "$T/res-flat/app.zip"
[ -d src/main/assets ] && assets+=(-A src/main/assets)
rm -rf "$T/generated-sources/r"
aapt2 link -I "$FW" --auto-add-overlay --manifest src/main/AndroidManifest.xml -o "$T/resources.ap_" \
    --java "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    "${libs[@]}" -R "$T/res-flat/app.zip" "${assets[@]}"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=cz.welrario.pos
PROPS
