#!/bin/bash
# Makes the TLS key pair of the AWS stand-in (stubs/standin/AwsStandIn.java) and a trust store that
# holds its certificate, when absent. Run from the project root. Writes target/standin.p12 (key
# pair) and target/trust.p12 (trust store), both PKCS12 with password changeit; never commit them.
set -e
cd "$(dirname "$0")/.."
mkdir -p target
SAN="dns:localhost,dns:dynamodb.us-east-1.amazonaws.com,dns:s3.amazonaws.com,dns:sns.us-east-1.amazonaws.com,dns:www.tokenvendor.example,ip:127.0.0.1"
if [ ! -f target/standin.p12 ]; then
    rm -f target/trust.p12
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=AWS stand-in" -ext "SAN=$SAN" -ext "EKU=serverAuth" \
        -storetype PKCS12 -keystore target/standin.p12 -storepass changeit -keypass changeit
fi
if [ ! -f target/trust.p12 ]; then
    keytool -exportcert -rfc -alias standin -keystore target/standin.p12 -storepass changeit \
        | keytool -importcert -noprompt -alias standin -storetype PKCS12 -keystore target/trust.p12 -storepass changeit
fi
