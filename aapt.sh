#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that Maven fetched into target/aar onto the class paths,
# links the resources with Debian's aapt into target/res.apk (which Robolectric loads) and compiles the
# libraries' R classes. The app's own R is the committed src/main/java/com/ixlevan/talaaghi/R.java.
set -eu
cd target
rm -rf x r && mkdir -p x r classes test-classes
res=() packages=()
for aar in aar/*.aar; do
  name=$(basename "$aar" .aar) && dir=x/$name
  unzip -qo "$aar" -d "$dir"
  case $name in monitor-*|espresso-idling-resource-*) out=test-classes ;; *) out=classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x META-INF/MANIFEST.MF; done
  [ -d "$dir/res" ] || continue
  # What aapt1 cannot read: folders for API 30 and up, <id name=".."/>, a format on android: attributes, @id/ before @+id/.
  find "$dir/res" -maxdepth 1 -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -r {} +
  find "$dir/res" -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g; s/"@id\//"@+id\//g' {} +
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J r --extra-packages "$(IFS=:; echo "${packages[*]}")" -F res.apk
rm r/com/ixlevan/talaaghi/R.java
javac -nowarn -d classes $(find r -name R.java)
