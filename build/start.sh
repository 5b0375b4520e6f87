#!/usr/bin/env bash
# The start command: builds the app and its host, then runs the app under Robolectric against
# stubs/server, one step a line from standard input (see README, "Start the app").
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test.classpath >&2 < /dev/null
PATH="$PWD/stubs/bin:$PATH" exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED -Djava.util.logging.config.file=build/quiet-logging.properties \
  -cp "target/test-classes:target/classes:$(cat target/test.classpath)" com.mibetro.host.AppRunner
