#!/bin/bash
# The start: builds the app and runs it in Robolectric as the launcher would (see Start.java for
# the commands it reads from standard input). Screens are saved under target/screens/.
set -e
cd "$(dirname "$0")"
command -v aapt >/dev/null && test -f /usr/share/android-framework-res/framework-res.apk \
  || (apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null)
mvn -B -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt \
  -Dmdep.includeScope=test
# --pref NAME=VALUE (repeatable) sets an app preference before the app starts.
prefs=""
while [ "$1" = "--pref" ]; do prefs="$prefs${prefs:+,}$2"; shift 2; done
exec java -Drobolectric.usePreinstrumentedJars=false -Dstart.prefs="$prefs" \
  -cp "target/test-classes:target/classes:$(cat target/cp.txt)" \
  org.junit.runner.JUnitCore com.velnenor.xperiatransfermobile2.Start
