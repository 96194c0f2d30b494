#!/usr/bin/env bash
# Stand-in for the app's servers: starts stubs/server/server.py on 127.0.0.1:443 (TLS) and :80,
# runs CMD with STUB_JVM_ARGS exported (hosts file + trust store for the app's JVM), stops the
# server and returns CMD's exit code.  Usage: bash stubs/server/run.sh CMD...  (no CMD: serve until
# interrupted).  Files go to target/stubs/: hosts, cert.pem, key.pem, truststore.jks, state.json,
# server.log.
set -u
here=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$here/../.." && pwd)
out=$root/target/stubs
mkdir -p "$out"

# Every host the app or the stub data names, taken from the sources at each start.
hosts=$(grep -rohE 'https?://[A-Za-z0-9.-]+' "$root/src/main/java" "$here/data" \
  | sed -E 's#^https?://##; s#\.$##' | tr 'A-Z' 'a-z' | grep -v '^$' | sort -u | grep -vx localhost)
{ echo "127.0.0.1 localhost"; for h in $hosts; do echo "127.0.0.1 $h"; done; } > "$out/hosts"

san=DNS:localhost
for h in $hosts; do san="$san,DNS:$h"; done
openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj /CN=stub -addext "subjectAltName=$san" \
  -keyout "$out/key.pem" -out "$out/cert.pem" 2>/dev/null || { echo "run.sh: openssl failed" >&2; exit 1; }
rm -f "$out/truststore.jks"
keytool -importcert -noprompt -storepass changeit -alias stub -file "$out/cert.pem" \
  -keystore "$out/truststore.jks" >/dev/null 2>&1 || { echo "run.sh: keytool failed" >&2; exit 1; }

if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null || (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; then
  echo "run.sh: 127.0.0.1 port 443 or 80 is already in use (another stub server running?)" >&2
  exit 1
fi
python3 "$here/server.py" "$out" </dev/null 2>>"$out/server.log" &
pid=$!
trap 'kill $pid 2>/dev/null; wait $pid 2>/dev/null' EXIT
for i in $(seq 100); do
  if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; then
    break
  fi
  if ! kill -0 $pid 2>/dev/null || [ "$i" = 100 ]; then
    echo "run.sh: stub server did not start, see $out/server.log:" >&2
    tail -n 5 "$out/server.log" >&2
    exit 1
  fi
  sleep 0.1
done

export STUB_JVM_ARGS="-Djdk.net.hosts.file=$out/hosts -Djavax.net.ssl.trustStore=$out/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit"
if [ $# -eq 0 ]; then
  echo "stub server running (pid $pid); STUB_JVM_ARGS=\"$STUB_JVM_ARGS\"; Ctrl-C stops it"
  wait $pid
  exit $?
fi
"$@"
rc=$?
exit $rc
