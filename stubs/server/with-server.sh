#!/usr/bin/env bash
# Runs the given command while the replacement server (stubs/server) listens on 127.0.0.1:80 and :443
# (it waits for both ports).
# Makes the server's certificate (keytool) and the hosts file that the app's JVM is pointed at
# (pom.xml: -Djdk.net.hosts.file, -Djavax.net.ssl.trustStore), then stops the server afterwards.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run="$here/.run"
mkdir -p "$run"
hosts="apiv1.musicapi.example api-v2.soundcloud.com api.soundcloud.com api.shoutcast.com yp.shoutcast.com www.shoutcast.com suggestqueries.google.com"
printf '127.0.0.1 localhost %s\n' "$hosts" > "$run/hosts"
if [ ! -f "$run/keystore.p12" ]; then
  san=$(printf 'dns:%s,' $hosts); san=${san%,}
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext "SAN=$san" -keystore "$run/keystore.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
fi
rm -rf "$run/classes"
javac -d "$run/classes" "$here"/src/*.java
java -cp "$run/classes" Server "$run/keystore.p12" changeit "$here/data.json" > "$run/server.log" 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null || true' EXIT
for _ in $(seq 1 100); do
  (exec 3<>/dev/tcp/127.0.0.1/80 && exec 4<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
  sleep 0.1
done
"$@"
