#!/usr/bin/env bash
# Links src/main/res and src/main/assets with the resources of the AAR libraries into R.java and target/resources.ap_,
# and puts each AAR's classes on the class path (target/classes).
set -eu
cd "$(dirname "$0")/target"
res=(-S ../src/main/res) pkgs=(com.elmemex.base com.elmemex.ad)
mkdir -p classes generated-sources/r
for aar in aar/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ]; then
    unzip -qo "$aar" -d "$d"
    # Debian's aapt 1 lacks three aapt2 leniencies: <id> tags in values, formats on android: attrs, forward @id references.
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|(<attr name="android:[^"]*") format="[^"]*"|\1|g' -e 's|<attr format="[^"]*" (name="android:[^"]*")|<attr \1|g' \
      -e 's|"@id/|"@+id/|g' {} +
  fi
  # SmartRefreshLayout's kernel is built against the support library: move its references to AndroidX.
  case $d in *refresh-layout-kernel*) [ -f "$d/jetified.jar" ] || { java -cp 'plugins/*' org.pantsbuild.jarjar.Main process ../jetifier.rules "$d/classes.jar" "$d/jetified.jar" && mv "$d/jetified.jar" "$d/classes.jar" && touch "$d/jetified.jar"; } ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes -x 'META-INF/*' 2>/dev/null || true; done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# aapt 1 refuses non-ASCII asset names (the sample audio has a Chinese name): it links the rest, jar adds those after (with the UTF-8 name flag, which the asset reader needs).
rm -rf assets-staged && mkdir -p assets-staged/assets && cp -r ../src/main/assets/. assets-staged/assets/
find assets-staged/assets -type f | LC_ALL=C grep -P '[^\x00-\x7F]' | while read -r f; do mkdir -p "assets-non-ascii/${f%/*}"; mv "$f" "assets-non-ascii/$f"; done
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml "${res[@]}" -A assets-staged/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F resources.ap_
[ -d assets-non-ascii ] && (cd assets-non-ascii/assets-staged && jar --update --no-manifest --file ../../resources.ap_ assets) && rm -rf assets-non-ascii
mkdir -p test-classes; for aar in test-aar/*.aar; do unzip -p "$aar" classes.jar > "${aar%.aar}.jar"; unzip -qo "${aar%.aar}.jar" -d test-classes -x "META-INF/*"; done
# The synthetic-view compiler plugin ships for the shaded compiler; kotlin-maven-plugin runs the plain one.
echo 'rule org.jetbrains.kotlin.com.intellij.** com.intellij.@1' > plugins/rules
java -cp 'plugins/*' org.pantsbuild.jarjar.Main process plugins/rules plugins/kotlin-android-extensions-*.jar kotlin-android-extensions.jar
