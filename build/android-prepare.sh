#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources (after maven-dependency-plugin unpacked the AARs).
#  - puts every AAR's classes.jar (+ libs/*.jar) into target/classes (test AARs: target/test-classes)
#  - compiles app + library resources with Debian's aapt into target/resources.ap_ and
#    generates R.java for the app package and every library package (--extra-packages)
#  - makes a self-signed TLS key/trust store for the network test (keytool)
set -euo pipefail
base=$1; target=$2; framework=$3
aars=$target/aars
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes" "$target/test-classes"

# unzip target/{,test-}aar-files/X.aar -> target/{,test-}aars/X/
for kind in aar test-aar; do
  for f in "$target/$kind-files"/*.aar; do
    [ -f "$f" ] || continue
    d="$target/${kind}s/$(basename "$f" .aar)"
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  done
done

unpack_classes() { # dir-of-unpacked-aar dest
  local d=$1 dest=$2 j
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    # exit code 11: the jar has no META-INF to leave out
    if [ -f "$j" ]; then unzip -qo "$j" -d "$dest" -x 'META-INF/*' || [ $? -eq 11 ]; fi
  done
  return 0
}

# consumers before their dependencies, so that e.g. design overrides appcompat (first -S wins)
ordered=()
for n in com.android.support.design com.android.support.appcompat-v7; do [ -d "$aars/$n" ] && ordered+=("$aars/$n"); done
for d in "$aars"/*/; do
  d=${d%/}
  case " ${ordered[*]} " in *" $d "*) ;; *) ordered+=("$d") ;; esac
done

res_args=(-S "$base/src/main/res")
pkgs=()
for d in "${ordered[@]}"; do
  unpack_classes "$d" "$target/classes"
  if [ -f "$d/AndroidManifest.xml" ]; then
    pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
done
for d in "$target"/test-aars/*/; do
  [ -d "$d" ] && unpack_classes "${d%/}" "$target/test-classes"
done

extra=$(IFS=:; echo "${pkgs[*]}")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
set -x
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res_args[@]}" "${assets[@]}" \
  -I "$framework" \
  -J "$gen" \
  -F "$target/resources.ap_" \
  --extra-packages "$extra"
set +x

# TLS material for the replacement servers (stubs/server): server key with every HTTPS host name of
# stubs/hosts as SANs, and a trust store holding its certificate (used via -Djavax.net.ssl.trustStore);
# made again when the SAN list changes
tls=$target/tls
san="dns:gapn-server.example,dns:*.firebaseio.com,dns:*.appspot.com,dns:maps.googleapis.com,dns:gcm-http.googleapis.com,dns:exchange.example,dns:smtp.mailer.example,dns:route-server.example,dns:localhost,ip:127.0.0.1"
if [ ! -f "$tls/truststore.p12" ] || [ "$(cat "$tls/san" 2>/dev/null)" != "$san" ]; then
  rm -rf "$tls"
  mkdir -p "$tls"
  keytool -genkeypair -noprompt -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=gapn-server.example" \
    -ext "SAN=$san" \
    -keystore "$tls/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias server -keystore "$tls/server.p12" -storepass changeit -file "$tls/server.crt"
  keytool -importcert -noprompt -alias server -file "$tls/server.crt" \
    -keystore "$tls/truststore.p12" -storetype PKCS12 -storepass changeit
  echo "$san" > "$tls/san"
fi
