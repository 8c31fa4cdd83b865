#!/usr/bin/env bash
# Builds and starts the example: the local server stand-in on port 80 (stubs/), acme/greeter on
# 8081 and acme/watcher on 8082. Ctrl-C stops all three.
set -eu
cd "$(dirname "$0")/.."
mvn -q -DskipTests test-compile
cp="target/classes:target/test-classes:$(cat target/classpath.txt)"
trap 'kill $(jobs -p) 2>/dev/null' EXIT
for main in "localserver.LocalServer stubs/localserver.yaml" \
            "io.pelmevex.common.Launcher example/greeter.yaml" \
            "io.pelmevex.common.Launcher example/watcher.yaml"; do
  java -Djava.library.path=target/native -cp "$cp" $main &
done
wait
