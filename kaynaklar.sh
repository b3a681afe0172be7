#!/usr/bin/env bash
# Maven AAR'ları sınıf yoluna koymaz: bu betik target/aar içindekileri açar, sınıflarını
# target/classes'a, kaynaklarını aapt'ye verir; AAR'ların R sınıflarını ve target/app.ap_ paketini üretir.
set -euo pipefail
t=target
rm -rf $t/aar-acik $t/r
mkdir -p $t/classes $t/r
S=(-S src/main/res)
P=()
for a in $t/aar/*.aar; do
    d=$t/aar-acik/$(basename "$a" .aar)
    mkdir -p "$d" && unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes; fi
    P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    if [ -d "$d/res" ]; then
        # aapt <id name=".."/> etiketini tanımaz, <item type="id" .../> okur
        find "$d/res" -name '*.xml' -exec sed -i 's/<id /<item type="id" /g' {} +
        S+=(-S "$d/res")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${P[*]}")" -J $t/r -F $t/app.ap_
# uygulamanın R'si ilk sürümün R.java'sıdır; kimlikleri res/values/public.xml sabitler
rm $t/r/com/quavomex/turkanime/R.java
javac --release 17 -d $t/classes $(find $t/r -name R.java)
