#!/usr/bin/env bash
# Starts the update server stand-in, runs the given command, then stops the stand-in.
cd "$(dirname "$0")/.."
[ -f stubs/server.p12 ] || keytool -genkeypair -alias server -keyalg RSA -validity 3650 \
	-dname CN=dl.vendor.example -ext san=dns:dl.vendor.example \
	-keystore stubs/server.p12 -storepass changeit -keypass changeit || exit 1
java stubs/UpdateServer.java & server=$!
for i in $(seq 100); do (: </dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 0.2; done
"$@"; status=$?
kill $server
exit $status
