#!/bin/bash
# Executado pelo exec-maven-plugin (generate-sources) depois que o maven-dependency-plugin listou os AARs
# (target/aars-{main,test}.txt). Poe as classes dos AARs no classpath, gera os R do app e de cada biblioteca
# com o aapt do Debian e escreve o apk de recursos + test_config.properties que o Robolectric le.
set -euo pipefail
T=target FW=/usr/share/android-framework-res/framework-res.apk APP=com.qualevel.player
rm -rf $T/r-src $T/aars; mkdir -p $T/aars $T/classes $T/test-classes/com/android/tools $T/r-src
pkgs=() res=() i=0
main=$(tr : '\n' < $T/aars-main.txt)
for aar in $(tr : '\n' < $T/aars-test.txt); do
  d=$T/aars/$((i++)) out=$T/test-classes
  grep -qxF "$aar" <<< "$main" && out=$T/classes
  unzip -q "$aar" -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  if [ -n "$(ls -A $d/res 2>/dev/null)" ]; then
    # aapt1: framework-res.apk e API 29, sem android:lStar (API 31); e nao conhece <id name="x"/> do aapt2
    find $d/res -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
      -e 's#<id name="\([^"]*\)" */>#<item name="\1" type="id"/>#g' {} +
    res+=(-S $d/res)
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx $APP | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $FW -J $T/r-src --extra-packages "$extra" -F $T/resources.ap_
# androidx.core le R.styleable.ColorStateListItem_android_lStar na API 31+: apelido para o indice de app:lStar
find $T/r-src -name R.java -exec sed -i 's/^\( *\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +
javac -nowarn --release 17 -d $T/classes $(find $T/r-src -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP
EOP
