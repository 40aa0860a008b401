#!/bin/bash
# The start: builds the app and runs it in Robolectric as the launcher would (see Start.java for
# the commands it reads from standard input). Screens are saved under target/screens/.
#   ./start.sh [--pref KEY=VALUE]...
# --pref writes a preference into the app's preference file before the app starts, as
# `adb shell` could on a debuggable build.
set -e
cd "$(dirname "$0")"
prefs=""
while [ "$1" = "--pref" ]; do prefs="${prefs:+$prefs,}$2"; shift 2; done
command -v aapt >/dev/null && test -f /usr/share/android-framework-res/framework-res.apk \
  || (apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null)
mvn -B -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt \
  -Dmdep.includeScope=test
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
  -Dphone.prefs="$prefs" -cp "target/test-classes:target/classes:$(cat target/cp.txt)" \
  org.junit.runner.JUnitCore com.velnenor.xperiatransfermobile2.Start
