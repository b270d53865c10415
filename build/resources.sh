#!/bin/bash
# Compiles the app's and the AndroidX AARs' resources with Debian's aapt into target/resources.ap_
# and generates the libraries' R classes (the committed R.java stays the app's own).
set -euo pipefail
out=target/aar-x
rm -rf "$out" target/generated-sources/r; mkdir -p "$out" target/generated-sources/r
res_args=(); packages=()
for aar in target/aar/*.aar; do
  name=$(basename "$aar" .aar); dir="$out/$name"; mkdir -p "$dir"
  (cd "$dir" && jar xf "../../../$aar")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    for f in "$dir"/res/values*/*.xml; do
      [ -f "$f" ] && sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' "$f"
    done
    res_args+=(-S "$dir/res")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets -F target/resources.ap_ \
  -J target/generated-sources/r --extra-packages "$extra"
rm -f target/generated-sources/r/com/example/comiclab/R.java
