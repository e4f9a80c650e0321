#!/usr/bin/env bash
# Stands in for the Android Gradle plugin (no Android SDK here), run by android/pom.xml after it has copied
# the AndroidX AARs to target/aars: their classes go to target/classes, Debian's aapt makes R (for the app and
# every AAR package) and the resource apk from src/main (manifest, assets) and the AARs' res/, and Robolectric
# is told where they are (com/android/tools/test_config.properties). Also BuildConfig and the stand-in
# backend's localhost key (target/localhost.p12), which the tests trust.
set -euo pipefail
version=$1 app=$(cd .. && pwd) out=$(pwd)/target
gen=$out/generated-sources/android res=() packages=()
rm -rf "$out/aar" "$gen" && mkdir -p "$out/aar" "$gen/cn/fenveria/wzrysim" "$out/classes/com/android/tools"
for aar in "$out"/aars/*.aar; do
    dir=$out/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    unzip -q -o "$dir/classes.jar" -d "$out/classes"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -e '/android:lStar/d' \
            -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' {} +
        res+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay -M "$app/src/main/AndroidManifest.xml" -A "$app/src/main/assets" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --version-name "$version" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F "$out/resources.apk"
cat > "$gen/cn/fenveria/wzrysim/BuildConfig.java" <<JAVA
package cn.fenveria.wzrysim;

public final class BuildConfig {
    public static final String VERSION_NAME = "$version";
}
JAVA
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=cn.fenveria.wzrysim\n' \
    "$app/src/main/AndroidManifest.xml" "$out/resources.apk" > "$out/classes/com/android/tools/test_config.properties"
[ -f "$out/localhost.p12" ] || keytool -genkeypair -alias localhost -keyalg RSA -dname CN=localhost \
    -ext SAN=dns:localhost -validity 3650 -storetype PKCS12 -storepass changeit -keystore "$out/localhost.p12"
