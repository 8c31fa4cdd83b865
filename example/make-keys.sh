#!/usr/bin/env bash
# Makes the example's keys in example/keys once: an RSA pair for each example app
# (<provider>_<app>.pem/.pub), the central portal and the apps server, and an EC prime192v1 key for
# each example user in store/, the local server stand-in's store of users' keys.
set -eu
cd "$(dirname "$0")"
mkdir -p keys/store keys/greeter-users keys/watcher-users
cd keys
for name in acme_greeter acme_watcher central apps; do
  [ -f "$name.pub" ] && continue
  openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out "$name.pem" 2>/dev/null
  openssl pkey -in "$name.pem" -pubout -out "$name.pub"
done
for user in alice@example.com bob@example.com; do
  [ -f "store/$user.pub" ] && continue
  openssl genpkey -algorithm EC -pkeyopt ec_paramgen_curve:prime192v1 -out "store/$user.pem"
  openssl pkey -in "store/$user.pem" -pubout -out "store/$user.pub"
done
