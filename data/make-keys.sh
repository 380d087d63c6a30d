#!/bin/sh
# The server's keys and CA files, the ones SIG_CONFIG names in data/keys (password changeit), made
# with openssl: a root CA (ca.cer, DER; its key ca.key), the TSA (tsa.p12, critical extended key
# usage timeStamping), the OCSP responder (ocsp.p12, OCSPSigning), the validator's signed answers
# (validador.p12), the OCSP requester (ocsprequest.p12, alias "peticion") and the CA's CRL (ca.crl,
# DER). Run it from the server's working folder (the project root): sh data/make-keys.sh
set -e
P=changeit
mkdir -p data/keys
cd data/keys
openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 -subj "/C=ES/O=Signatura/CN=CA Signatura" \
  -addext "basicConstraints=critical,CA:true" -addext "keyUsage=critical,keyCertSign,cRLSign" \
  -keyout ca.key -out ca.pem
openssl x509 -in ca.pem -outform DER -out ca.cer

# name, alias, serial number, common name, extended key usage (critical)
for c in "tsa clave 2 TSA timeStamping" "ocsp clave 3 OCSP OCSPSigning" "validador clave 4 Validador -" \
         "ocsprequest peticion 5 PeticionOCSP -"; do
  set -- $c
  openssl req -new -newkey rsa:2048 -nodes -subj "/C=ES/O=Signatura/CN=$4" -keyout "$1.key" -out "$1.csr"
  echo "keyUsage=critical,digitalSignature" > "$1.ext"
  [ "$5" = "-" ] || echo "extendedKeyUsage=critical,$5" >> "$1.ext"
  openssl x509 -req -in "$1.csr" -CA ca.pem -CAkey ca.key -set_serial "$3" -days 3650 -sha256 \
    -extfile "$1.ext" -out "$1.pem"
  # PBE-SHA1-3DES: the PKCS #12 encryption that BouncyCastle 1.45 reads
  openssl pkcs12 -export -in "$1.pem" -inkey "$1.key" -name "$2" -passout "pass:$P" \
    -keypbe PBE-SHA1-3DES -certpbe PBE-SHA1-3DES -macalg sha1 -out "$1.p12"
  rm "$1.csr" "$1.ext" "$1.key"
done

printf '[ca]\ndefault_ca=conf\n[conf]\ndatabase=index.txt\ndefault_md=sha256\ndefault_crl_days=30\n' > ca.cnf
: > index.txt
openssl ca -config ca.cnf -gencrl -keyfile ca.key -cert ca.pem -out ca.crl.pem
openssl crl -in ca.crl.pem -outform DER -out ca.crl
rm ca.cnf index.txt ca.crl.pem
