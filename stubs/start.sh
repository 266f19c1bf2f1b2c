#!/usr/bin/env bash
# Starts the cloud stand-in and the IDE stand-in with the plug-in on a project folder.
# Usage: bash stubs/start.sh [--roma] <project folder>   (as root: the cloud stand-in listens on ports 443 and 80)
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
if [ "${1:-}" = "--roma" ]; then
    CP="stubs/roma:$CP"
    shift
fi
PROJECT="$(cd "${1:?project folder}" && pwd)"
KEYSTORE="${STANDIN_HOME:-$HOME/.standin}/tls.p12"
PROPS=(-Djdk.net.hosts.file=stubs/hosts -Dstandin.keystore="$KEYSTORE"
       -Djavax.net.ssl.trustStore="$KEYSTORE" -Djavax.net.ssl.trustStorePassword=changeit)
java "${PROPS[@]}" -cp "$CP" standin.cloud.CloudServer &
CLOUD=$!
trap 'kill $CLOUD 2>/dev/null' EXIT
for _ in $(seq 60); do
    [ -f "$KEYSTORE" ] && (echo >/dev/tcp/127.0.0.1/443) 2>/dev/null && break
    sleep 1
done
java "${PROPS[@]}" -cp "$CP" standin.ide.IdeMain "$PROJECT"
