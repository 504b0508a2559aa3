#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar and makes R and target/resources.ap_ with aapt.
set -e
S= P=
for a in target/aar/*.aar
do
    d=${a%.aar}
    unzip -oq $a -d $d
    unzip -oq $d/classes.jar -d target/classes
    [ -d $d/res ] && S="$S -S $d/res"
    P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
mkdir -p target/r target/lib
ln -sf /usr/lib/jni/libopencv_java460.so target/lib/libopencv_java4.so
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
    --extra-packages ${P#:} -I /usr/share/android-framework-res/framework-res.apk \
    -J target/r -F target/resources.ap_
javac -nowarn -d target/classes $(find target/r -name R.java)
