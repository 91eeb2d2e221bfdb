#!/bin/sh
# Makes what the stand-in server (stubs/server.py) needs in the folder $1, once ($2: the project,
# $3: the framework-res.apk to link against): a TLS key and certificate for the three host names
# that stubs/hosts points at this machine, a trust store holding that certificate for the app's
# JVM, and a signed release 1.6 of this package with the latest.txt line that Release parses.
set -e
out=$1; mkdir -p "$out/releases"; cd "$out"
[ -f releases/latest.txt ] && exit 0
rm -f server.p12 trust.p12 release.p12
keytool -genkeypair -keystore server.p12 -storepass stride -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=stand-in -ext SAN=dns:world.openfoodfacts.org,dns:api.openai.com,dns:releases.example
openssl pkcs12 -in server.p12 -passin pass:stride -nodes -out server.pem
keytool -exportcert -keystore server.p12 -storepass stride -alias server -file server.cer
keytool -importcert -noprompt -keystore trust.p12 -storepass stride -alias server -file server.cer
keytool -genkeypair -keystore release.p12 -storepass stride -alias release -keyalg RSA -keysize 2048 -validity 3650 -dname CN=Galrania
aapt package -f -M "$2/stubs/release/AndroidManifest.xml" -I "$3" -F unsigned.apk
jarsigner -keystore release.p12 -storepass stride -signedjar releases/IronMiles-1.6.apk unsigned.apk release
echo "16 1.6 $(stat -c %s releases/IronMiles-1.6.apk) $(sha256sum releases/IronMiles-1.6.apk | cut -d' ' -f1)" > releases/latest.txt
