#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven copied to target/aar (classes, kotlin_module files,
# resources, manifests) and runs Debian's aapt to make R.java for the app and every library
# package, plus target/resources.ap_ for Robolectric. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-x" "$T/gen"; mkdir -p "$T/aar-x" "$T/gen" "$T/classes" "$T/test-classes"
resargs=(); pkgs=()
for scope in main test; do
  [ -d "$T/aar/$scope" ] || continue
  dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
  for aar in "$T/aar/$scope"/*.aar; do
    [ "$scope" = test ] && [ -f "$T/aar/main/$(basename "$aar")" ] && continue
    name=$(basename "$aar" .aar); x="$T/aar-x/$name"
    mkdir -p "$x"; unzip -q -o "$aar" -d "$x"
    [ -f "$x/classes.jar" ] && unzip -q -o "$x/classes.jar" -d "$dest"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      find "$x/res" -path '*values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\/>/d' -e 's# android:lStar="[^"]*"##g' {} +
      resargs+=(-S "$x/res")
    fi
  done
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx com.example | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -J "$T/gen" -M src/main/AndroidManifest.xml -S src/main/res \
  "${resargs[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -F "$T/resources.ap_"
