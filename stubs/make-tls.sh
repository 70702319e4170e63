#!/usr/bin/env bash
# Stand-in TLS: makes, with the JDK's keytool, the key pair that stubs/StandInServer.java serves for
# the outside services' host names (in place of their real certificates), and the trust store the
# program's JVM uses to trust it (-Djavax.net.ssl.trustStore). Both go under target/stubs/, never
# committed. Runs once; delete target/stubs/ to make new ones.
set -euo pipefail
cd "$(dirname "$0")/.."
JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}
KEYTOOL="$JAVA_HOME/bin/keytool"
OUT=target/stubs
PASS=standins
[ -f "$OUT/truststore.p12" ] && exit 0
mkdir -p "$OUT"

# Every name in stubs/hosts except localhost.
SAN=$(grep -v '^#' stubs/hosts | tr -s ' \t' '\n' | grep -v -e '^127\.' -e '^localhost$' -e '^$' | sort -u \
      | sed 's/^/dns:/' | paste -sd, -)
"$KEYTOOL" -genkeypair -alias standins -keyalg RSA -keysize 2048 -validity 365 \
    -dname "CN=Publisher stand-ins" -ext "SAN=$SAN" \
    -keystore "$OUT/standins.p12" -storetype PKCS12 -storepass "$PASS" -keypass "$PASS" >/dev/null
"$KEYTOOL" -exportcert -rfc -alias standins -keystore "$OUT/standins.p12" -storepass "$PASS" \
    -file "$OUT/standins.pem" >/dev/null
# The JDK's own trusted roots plus the stand-ins' certificate.
cp "$JAVA_HOME/lib/security/cacerts" "$OUT/truststore.p12"
chmod u+w "$OUT/truststore.p12"
"$KEYTOOL" -importcert -noprompt -alias publisher-standins -file "$OUT/standins.pem" \
    -keystore "$OUT/truststore.p12" -storepass changeit >/dev/null
echo "Made $OUT/standins.p12 (key pair), $OUT/standins.pem (certificate) and $OUT/truststore.p12 (trust store, password changeit)"
