#!/usr/bin/env bash
# Starts Allay on the stand-ins: builds the stand-ins and the plugin, starts the gateway stand-in in the background and
# the stand-in server (see stubs/) with the plugin in the foreground. The arguments go to the server (e.g. --spigot or
# --with PlaceholderAPI,Plan); its console reads stdin, so lines can be typed or piped in. The server runs in run/ (kept
# between starts).
set -euo pipefail
cd "$(dirname "$0")"

PORT="${ALLAY_GATEWAY_PORT:-8787}"
TOKEN="${ALLAY_GATEWAY_TOKEN:-local-gateway-token}"

mvn -q -B -f stubs/pom.xml install < /dev/null
mvn -q -B package -DskipTests < /dev/null
mkdir -p run/plugins/Allay
mvn -q -B -f stubs/pom.xml dependency:build-classpath -Dmdep.outputFile="$PWD/run/classpath.txt" < /dev/null > /dev/null
CP="$PWD/stubs/target/allay-stubs-1.0-SNAPSHOT.jar:$(cat run/classpath.txt)"
cp target/allay-1.0-SNAPSHOT.jar run/plugins/
# The gateway stand-in serves run/schematics as its catalog's schematics; the shipped one is put there.
mkdir -p run/schematics
cp stubs/schematics/hut.schem run/schematics/

# The plugin's settings, from the bundled config.yml as on a first start: the gateway stand-in with its token; no
# metrics and no country-database download.
if [ ! -f run/plugins/Allay/config.yml ]; then
  sed -e "/^server:/,/^$/s|^  url: .*|  url: \"http://127.0.0.1:$PORT\"|" \
    -e "/^server:/,/^$/s|^  token: .*|  token: \"$TOKEN\"|" -e "s|^metrics: .*|metrics: false|" \
    -e "/^geoip:/,/^[a-z]/s|^  lookups: .*|  lookups: false|" \
    src/main/resources/config.yml > run/plugins/Allay/config.yml
fi

java -cp "$CP" chat.allay.stubs.gateway.Gateway --port "$PORT" --token "$TOKEN" --schematics run/schematics < /dev/null > run/gateway.log 2>&1 &
GATEWAY=$!
trap 'kill "$GATEWAY" 2>/dev/null || true' EXIT
for _ in $(seq 50); do
  (echo > "/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && break
  sleep 0.1
done

cd run
java -cp "$CP" chat.allay.stubs.server.Main --plugins plugins "$@"
