#!/bin/sh
# Starts the stand-in server (it stands in for the app's server, see standin/StandInServer.java) on port 8089, the
# port of the app's setting server_url, or on the port given: stubs/server/run.sh [port]. Runs until killed.
set -e
cd "$(dirname "$0")/../.."
out="${BUILD_DIR:-target}/standin"
mkdir -p "$out/classes"
mvn -B -q dependency:build-classpath -DincludeArtifactIds=gson -Dmdep.outputFile="$out/cp.txt" >/dev/null
javac -nowarn -d "$out/classes" -cp "$(cat "$out/cp.txt")" stubs/server/standin/*.java
exec java -cp "$out/classes:stubs/server:$(cat "$out/cp.txt")" standin.StandInServer "$@"
