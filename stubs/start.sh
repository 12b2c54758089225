#!/usr/bin/env bash
# Starts the STAND-IN for the service's servers (stubs/StubServer.java; see the top of that file).
# Makes, once, under stubs/.gen/: a self-signed certificate for every served name (server.p12),
# a trust store holding only that certificate (truststore.p12) and a hosts file mapping the names
# to 127.0.0.1 (hosts). Then (re)starts the server in the background and waits until it answers.
# The JVM that runs the app gets: -Djdk.net.hosts.file=stubs/.gen/hosts
#                                 -Djavax.net.ssl.trustStore=stubs/.gen/truststore.p12
set -euo pipefail
cd "$(dirname "$0")/.."
GEN=stubs/.gen
PW=changeit
PORT=${STUB_PORT:-443}
NAMES="service.example blocklists.example downloads.example registracija.example"
mkdir -p "$GEN"

if [ ! -f "$GEN/server.p12" ] || [ ! -f "$GEN/truststore.p12" ]; then
  rm -f "$GEN/server.p12" "$GEN/truststore.p12" "$GEN/stub.crt"
  SAN=$(for n in $NAMES; do printf 'dns:%s,' "$n"; done)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=service.example, O=Calravel stand-in" -ext "SAN=${SAN%,}" \
    -storetype PKCS12 -keystore "$GEN/server.p12" -storepass "$PW" -keypass "$PW" >/dev/null 2>&1
  keytool -exportcert -alias stub -keystore "$GEN/server.p12" -storepass "$PW" -rfc -file "$GEN/stub.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file "$GEN/stub.crt" \
    -storetype PKCS12 -keystore "$GEN/truststore.p12" -storepass "$PW" >/dev/null 2>&1
fi
for n in $NAMES; do echo "127.0.0.1 $n"; done > "$GEN/hosts"

if [ -f "$GEN/server.pid" ]; then
  old=$(cat "$GEN/server.pid")
  if kill -0 "$old" 2>/dev/null; then kill "$old"; for _ in $(seq 50); do kill -0 "$old" 2>/dev/null || break; sleep 0.1; done; fi
  rm -f "$GEN/server.pid"
fi

nohup java -Dstub.dir=stubs stubs/StubServer.java "$GEN/server.p12" "$PW" "$PORT" > "$GEN/server.log" 2>&1 &
echo $! > "$GEN/server.pid"

for _ in $(seq 100); do
  if curl -s -o /dev/null --cacert "$GEN/stub.crt" --resolve "service.example:$PORT:127.0.0.1" \
       -X POST "https://service.example:$PORT/calravel/api/_ping" 2>/dev/null; then
    echo "stub server up (pid $(cat "$GEN/server.pid"), log $GEN/server.log)"
    exit 0
  fi
  kill -0 "$(cat "$GEN/server.pid")" 2>/dev/null || { echo "stub server failed:"; cat "$GEN/server.log"; exit 1; }
  sleep 0.2
done
echo "stub server did not answer"; cat "$GEN/server.log"; exit 1
