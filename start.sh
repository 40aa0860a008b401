#!/bin/bash
# The start: builds the app and runs it in Robolectric as the launcher would (see Start.java for
# the commands it reads from standard input). Screens are saved under target/screens/.
#   ./start.sh [NAME] [--pref KEY=VALUE]... [--free BYTES] [--make MANUFACTURER]
# NAME makes this start a phone of that name (its Wi-Fi Direct and Bluetooth name), with its
# storage in target/phones/NAME/storage (which the app sees at a short path, as a phone's
# /storage/emulated/0) and screens in target/screens/NAME; two starts of two names are two phones.
# --pref writes a preference into the app's preference file before the app starts, as `adb shell`
# could on a debuggable build. --free gives the phone's storage that much free space.
# --make gives the phone a maker (Build.MANUFACTURER and BRAND), e.g. samsung.
set -e
cd "$(dirname "$0")"
props=()
prefs=""
while [ $# -gt 0 ]; do
  case "$1" in
    --pref) prefs="${prefs:+$prefs,}$2"; shift 2 ;;
    --free) props+=("-Dphone.free=$2"); shift 2 ;;
    --make) props+=("-Dphone.make=$2"); shift 2 ;;
    *) name=$1; storage="/tmp/xt-$(echo "$PWD" | md5sum | cut -c1-8)/$1"
       mkdir -p "target/phones/$1/storage" "${storage%/*}"
       ln -sfn "$PWD/target/phones/$1/storage" "$storage"
       props+=("-Dphone.name=$1" "-Dphone.storage=$storage"
         "-Dphone.air=target/air" "-Dstart.screens=target/screens/$1"); shift ;;
  esac
done
[ -n "$prefs" ] && props+=("-Dphone.prefs=$prefs")
command -v aapt >/dev/null && test -f /usr/share/android-framework-res/framework-res.apk \
  || (apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null)
# Two starts may run at once: one builds at a time, and each runs from its own copy of the build.
run="target/run/${name:-default}"
mkdir -p target
(
  flock 9
  mvn -B -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt \
    -Dmdep.includeScope=test
  rm -rf "$run" && mkdir -p "$run"
  cp -r target/classes target/test-classes target/resources.ap_ target/cp.txt "$run"/
  sed -i "s|^android_resource_apk=.*|android_resource_apk=$PWD/$run/resources.ap_|" \
    "$run/test-classes/com/android/tools/test_config.properties"
) 9>target/.build.lock
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
  "${props[@]}" -cp "$run/test-classes:$run/classes:$(cat "$run/cp.txt")" \
  org.junit.runner.JUnitCore com.velnenor.xperiatransfermobile2.Start
