#!/bin/bash
# Unpacks the androidx/Compose AARs (copied by Maven into target/aar) onto the class path
# (target/classes) and builds the resource table and the libraries' R classes with Debian's aapt.
set -e
T=target; GEN=$T/generated-sources/r
mkdir -p $T/classes $GEN
ress=(); pkgs=()
for a in $T/aar/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
    # Debian's aapt is the old aapt: no <id name=".."/> and no android:lStar.
    find "$d/res" -path '*values*' -name '*.xml' 2>/dev/null | xargs -r sed -i \
      -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d'
  fi
  if [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
    ress+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${ress[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $GEN -F $T/qunliao.ap_
# The given src/main/java/.../R.java stays the app's R.
rm -f $GEN/com/zalrevik/qunliao/R.java
