#!/usr/bin/env bash
# Build step run by Maven at generate-sources (from the project folder): fetches Cordova's framework
# and whitelist plug-in sources from npm, unpacks the AARs' classes into target/classes (Robolectric's into
# target/test-classes), and runs Debian's aapt for R and the resource APK that Robolectric reads.
set -e
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
[ -d $t/cordova/whitelist ] || (mkdir -p $t/cordova/whitelist && cd $t/cordova && npm pack -q cordova-android@9.1.0 cordova-plugin-whitelist@1.3.5 >/dev/null \
    && tar xzf cordova-android-9.1.0.tgz && tar xzf cordova-plugin-whitelist-1.3.5.tgz -C whitelist)
res=
pkgs=
unpack() {
    for a in $t/aars/$1/*.aar; do
        d=$t/aar/$(basename $a .aar)
        rm -rf $d && mkdir -p $d && unzip -qo $a -d $d
        for j in $d/classes.jar $d/libs/*.jar; do
            [ ! -f $j ] || unzip -qo $j -d $2 -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/MANIFEST.MF' || [ $? = 1 ]  # 1: a warning, such as an empty jar
        done
        if [ $1 = main ] && [ -n "$(ls -A $d/res 2>/dev/null)" ]; then
            res="$res -S $d/res"
            pkgs="$pkgs:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)"
        fi
    done
}
unpack main $t/classes
unpack test $t/test-classes
rm -f $t/test-classes/META-INF/*.kotlin_module  # written by a newer Kotlin than the build's 1.7.22
aapt package -f -m -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res $res --auto-add-overlay --extra-packages ${pkgs#:} -A src/main/assets \
    -J $t/generated-sources/r -F $t/crm.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=vip.ylyw.crmapi\n' \
    "$PWD/$t/crm.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
