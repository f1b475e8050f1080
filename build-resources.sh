#!/usr/bin/env bash
# Unpacks the AndroidX AARs into target/classes and makes R and the resource table with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
res_args=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -qo "$aar" 'classes.jar' 'res/*' -d "$dir" 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  values=$dir/res/values/values.xml
  if [ -f "$values" ]; then
    sed -i -E 's#<id name="([^"]+)"/>#<item name="\1" type="id"/>#g; s#(<attr[^>]*name="android:[^"]*")[^>]*format="[^"]*"#\1#g; s#(<attr) format="[^"]*"([^>]*name="android:)#\1\2#g' "$values"
  fi
  case "$name" in
    activity|lifecycle-runtime|lifecycle-viewmodel|savedstate|constraintlayout) res_args+=(-S "$dir/res") ;;
  esac
done
mkdir -p "$target/generated-sources/r" "$target/classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  --extra-packages androidx.activity:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.constraintlayout.widget \
  -F "$target/resources.ap_"
printf 'android_resource_apk=%s\nandroid_custom_package=uz.myid.android.sdk\n' "$target/resources.ap_" \
  > "$target/classes/com/android/tools/test_config.properties"
