#!/usr/bin/env bash
# Runs the example app (example/) as `gradle <tasks>` would, with the stand-ins of stubs/: the
# upload server on 127.0.0.1 and the GradleHost runner. Usage: bash stubs/run-example.sh [task...]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -ntp test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
CP="target/classes:target/test-classes:$(cat target/classpath.txt)"
PORT=${PORT:-8765}
java -cp "$CP" stubs.UploadServer "$PORT" example/build/uploads &
SERVER=$!
trap 'kill $SERVER' EXIT
sleep 2
[ $# -gt 0 ] || set -- generateEmbraceSwazzlingRulesForRelease injectEmbraceResourcesRelease minifyReleaseWithR8 \
    mergeReleaseNativeLibs createBundleReleaseJsAndAssets
java --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED \
    --add-opens java.base/java.lang.invoke=ALL-UNNAMED -Dembrace.baseUrl="http://127.0.0.1:$PORT" \
    -cp "$CP" stubs.GradleHostKt example "$@"
