#!/bin/bash
# Starts or stops the backoffice stand-in (stubs/backoffice): compiles it, makes its certificate, trust store and
# hosts file once, serves HTTPS on 127.0.0.1:443 as its own process. Usage: run.sh start|stop
# BACKOFFICE_ADDR (another loopback address, e.g. 127.0.0.2) lets a second checkout run its own stand-in.
set -e
ROOT=$(cd "$(dirname "$0")/../.." && pwd)
SRC=$ROOT/stubs/backoffice
RUN=$ROOT/.run/backoffice
GSON=$HOME/.m2/repository/com/google/code/gson/gson/2.8.9/gson-2.8.9.jar
PORT=${BACKOFFICE_PORT:-443}
ADDR=${BACKOFFICE_ADDR:-127.0.0.1}
HOSTS="api.pos-vendor.example api.vendor.example api.pos-backend.example api.backoffice.example api.possystem.example
 backoffice.example backoffice1.pos-vendor.example backoffice.pos.example admin-api.pos-vendor.example www.pos-vendor.example
 cdn.pos-vendor.example cdn.shop.example www.vendor.example localhost id.teya.com api.teya.com"

running() { [ -f "$RUN/pid" ] && kill -0 "$(cat "$RUN/pid")" 2>/dev/null && grep -q Backoffice "/proc/$(cat "$RUN/pid")/cmdline"; }

case "$1" in
start)
    if running; then echo "backoffice stand-in already running (pid $(cat "$RUN/pid"))"; exit 0; fi
    mkdir -p "$RUN/classes"
    [ -f "$GSON" ] || mvn -q dependency:get -Dartifact=com.google.code.gson:gson:2.8.9
    javac -nowarn -d "$RUN/classes" -cp "$GSON" "$SRC"/*.java
    if [ ! -f "$RUN/truststore.p12" ]; then
        rm -f "$RUN/keystore.p12" "$RUN/cert.pem"
        SAN=$(for h in $HOSTS; do printf 'DNS:%s,' "$h"; done)IP:127.0.0.1
        keytool -genkeypair -alias backoffice -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=backoffice stand-in" \
            -ext "SAN=$SAN" -storetype PKCS12 -keystore "$RUN/keystore.p12" -storepass changeit -keypass changeit 2>/dev/null
        keytool -exportcert -rfc -alias backoffice -keystore "$RUN/keystore.p12" -storepass changeit -file "$RUN/cert.pem" 2>/dev/null
        keytool -importcert -noprompt -alias backoffice -file "$RUN/cert.pem" -storetype PKCS12 \
            -keystore "$RUN/truststore.p12" -storepass changeit 2>/dev/null
    fi
    for h in $HOSTS; do echo "$ADDR $h"; done > "$RUN/hosts"
    nohup java -Djava.awt.headless=true -cp "$RUN/classes:$GSON" Backoffice "$PORT" "$RUN/keystore.p12" changeit "$SRC/seed.json" "$ADDR" \
        > "$RUN/log" 2>&1 < /dev/null &
    echo $! > "$RUN/pid"
    for i in $(seq 1 600); do
        if (exec 3<>/dev/tcp/$ADDR/$PORT) 2>/dev/null; then echo "backoffice stand-in on https://$ADDR:$PORT (pid $(cat "$RUN/pid"))"; exit 0; fi
        running || break
        sleep 0.1
    done
    echo "backoffice stand-in did not start:"; cat "$RUN/log"; exit 1
    ;;
stop)
    if running; then kill "$(cat "$RUN/pid")"; echo "backoffice stand-in stopped"; fi
    rm -f "$RUN/pid"
    ;;
*)
    echo "usage: $0 start|stop"; exit 2
    ;;
esac
