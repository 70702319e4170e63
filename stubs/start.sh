#!/usr/bin/env bash
# Starts the stand-ins (stubs/StandInServer.java, in place of the outside services) and then the
# program against them; the JVM, not the program, points it there (-Djdk.net.hosts.file,
# -Djavax.net.ssl.trustStore). Needs root for port 443 and the built jar (mvn -B package).
#
#   stubs/start.sh                          the program, on a fresh data folder, as an installed
#                                           copy of version 1.0.0 (below the stand-in release)
#   stubs/start.sh gemini-key-tester <KEY>  GeminiKeyTester against the stand-in Gemini
#   stubs/start.sh server                   only the stand-ins, until Ctrl+C
#
# Stand-ins already running on port 443 are used as they are; those started here stop on exit.
# The Google sign-in's browser is played here: the sign-in address the program prints is opened
# with curl, and the stand-in sends it straight back to the program's loopback receiver.
set -euo pipefail
cd "$(dirname "$0")/.."
JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}
JAVA="$JAVA_HOME/bin/java"
JAR=target/publisher-1.0.0.jar
[ -f "$JAR" ] || { echo "No $JAR yet: build it first (README: Build and test)." >&2; exit 1; }
JAVA_HOME="$JAVA_HOME" stubs/make-tls.sh
CURL=(curl -s --cacert target/stubs/standins.pem --resolve api.github.com:443:127.0.0.1
      --resolve accounts.google.com:443:127.0.0.1)

if ! "${CURL[@]}" -o /dev/null https://api.github.com/; then
    # The jar holds Gson, which the server needs on its class path.
    "$JAVA" -cp "$JAR" stubs/StandInServer.java stubs target/stubs/standins.p12 standins \
        > target/stubs/standins.log 2>&1 &
    server=$!
    trap 'kill "$server" 2>/dev/null' EXIT
    for _ in $(seq 60); do
        "${CURL[@]}" -o /dev/null https://api.github.com/ && break
        kill -0 "$server" 2>/dev/null || { cat target/stubs/standins.log >&2; exit 1; }
        sleep 1
    done
    echo "Stand-ins started (log: target/stubs/standins.log)"
fi

JVM=(-Djdk.net.hosts.file=stubs/hosts
     -Djavax.net.ssl.trustStore=target/stubs/truststore.p12
     -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12)

# Passes the program's output through, opening each Google sign-in address it prints.
browser() {
    while IFS= read -r line; do
        printf '%s\n' "$line"
        if [[ $line =~ (https://accounts\.google\.com/[^[:space:]]+) ]]; then
            "${CURL[@]}" -L -o /dev/null "${BASH_REMATCH[1]}" \
                && echo "[stand-ins] opened the Google sign-in address; it redirected back to the program" &
        fi
    done
}

case "${1:-}" in
    server)
        echo "Stand-ins running; Ctrl+C stops them."
        wait
        ;;
    gemini-key-tester)
        shift
        "$JAVA" "${JVM[@]}" -cp "$JAR" com.privaro.publisher.service.GeminiKeyTester "$@"
        ;;
    *)
        DATA=$(mktemp -d -t publisher-data.XXXXXX)
        echo "Data folder: $DATA"
        echo "Stand-in keys and tokens: stubs/keys.txt; Google client file to pick: stubs/credentials.json"
        RUN=()
        [ -n "${DISPLAY:-}" ] || ! command -v xvfb-run >/dev/null || RUN=(xvfb-run -a)
        "${RUN[@]}" "$JAVA" "${JVM[@]}" -Dpublisher.data.dir="$DATA" -Djpackage.app-version=1.0.0 \
            -jar "$JAR" "$@" 2>&1 | browser
        ;;
esac
