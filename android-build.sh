#!/usr/bin/env bash
# 构建的 Android 部分（pom.xml 在 generate-sources 调用）：解开 AAR，把 classes.jar 与 libs/*.jar
# 放进类路径，用 Debian 的 aapt 链接资源和 assets 到 target/resources.ap_，生成各库的 R，
# 并写出 Robolectric 读取的 test_config.properties。
set -euo pipefail
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar-x" "$T/assets" "$T/r"
mkdir -p "$T/aar-x" "$T/assets" "$T/r" "$T/classes" "$T/test-classes/com/android/tools"
res=(-S src/main/res -S $CAP/res)
pkgs=()
for aar in "$T"/aar/*/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    out=$T/classes
    case $aar in */test/*) out=$T/test-classes ;; esac
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/assets/"
    if [ -d "$d/res" ] && [ "$out" = "$T/classes" ]; then
        # aapt 1 不认 aapt2 的 <id name="x"/>
        find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/g' {} +
        res+=(-S "$d/res")
        pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
    fi
done
cp -r $CAP/assets/. src/main/assets/. "$T/assets/"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
    -A "$T/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$T/r" -F "$T/resources.ap_" \
    --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.welvarix.gameportal
PROPS
