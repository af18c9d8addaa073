#!/usr/bin/env bash
# Builds the app on the real Capacitor (npm) and runs it under Robolectric, the Android host here.
#   ./build.sh test                                   builds and runs all tests
#   ./build.sh start [-Dsave.to=FILE] [Plugin.method[=JSON-options]]...
#                  launches MainActivity under Robolectric and posts each call as the page does
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target CAP=$PWD/target/capacitor/package/capacitor/src/main
if [ ! -d "$CAP" ]; then
    mkdir -p target/capacitor && (cd target/capacitor && npm pack -q @capacitor/android@6.2.2 >/dev/null && tar xzf capacitor-android-6.2.2.tgz)
fi
rm -rf "$T/aars" "$T/aar" "$T/aar-classes" "$T/aar-classes.jar" "$T/gen" "$T/assets"
mvn -B -q dependency:copy-dependencies -DincludeTypes=aar -DoutputDirectory="$T/aars"
res=() packages=com.getcapacitor.android
for aar in "$T"/aars/*.aar; do
    d=$T/aar/$(basename "$aar" .aar)
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    unzip -qo "$d/classes.jar" -d "$T/aar-classes"
    for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$T/aar-classes"; done
    # Debian's aapt knows only the long form of an id item.
    if [ -d "$d/res" ]; then
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$d/res")
    fi
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
jar cf "$T/aar-classes.jar" -C "$T/aar-classes" .
mkdir -p "$T/gen" "$T/assets" "$T/test-config/com/android/tools"
cp -r src/main/assets/. "$CAP/assets/." "$T/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S "$CAP/res" "${res[@]}" \
    -A "$T/assets" -J "$T/gen" --extra-packages "$packages" -F "$T/resources.ap_"
rm "$T/gen/cat/erin/terramiran/R.java"
cat > "$T/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=cat.erin.terramiran
PROPS
# The stand-in server's certificate for the code's host names, and the trust store the test JVM reads.
if [ ! -f "$T/stub.p12" ]; then
    keytool -genkeypair -keystore "$T/stub.p12" -storepass changeit -alias stub -keyalg EC -dname CN=stub \
        -ext SAN=dns:dl.updates.example,dns:downloads.example -validity 3650 2>/dev/null
    keytool -exportcert -keystore "$T/stub.p12" -storepass changeit -alias stub -file "$T/stub.crt" 2>/dev/null
    keytool -importcert -noprompt -keystore "$T/trust.p12" -storepass changeit -alias stub -file "$T/stub.crt" 2>/dev/null
fi
case "${1:-test}" in
    test) mvn -B test ;;
    start) shift; calls=(); i=0
        for call in "$@"; do
            case "$call" in -D*) calls+=("$call") ;; *) calls+=("-Dstart.$i=$call"); i=$((i + 1)) ;; esac
        done
        mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "${calls[@]}" ;;
esac
