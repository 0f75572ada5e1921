#!/bin/bash
# Start: the backend stand-in (stubs/backend_stub.py) on this machine, then the app (MainActivity under
# Robolectric) for RUN_SECONDS. Settings: RUN_SECONDS (60), STUB_PORT (8443),
# BACKEND_URL (https://localhost:$STUB_PORT), PROVISIONING_SECRET and DEVICE_GROUP (the stand-in's data).
set -euo pipefail
cd "$(dirname "$0")"
PORT=${STUB_PORT:-8443}
BACKEND_URL=${BACKEND_URL:-https://localhost:$PORT}
TRUST=$PWD/stubs/state/truststore.p12
python3 stubs/backend_stub.py --port "$PORT" &
STUB=$!
trap 'kill $STUB 2>/dev/null' EXIT
for _ in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/$PORT) 2>/dev/null && break; sleep 0.2; done
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.seconds="${RUN_SECONDS:-60}" -Dstart.backend="$BACKEND_URL" \
  -Dstart.secret="${PROVISIONING_SECRET:-piloto-alagoinhas-2026}" -Dstart.group="${DEVICE_GROUP:-alagoinhas-pilot}" \
  -Dapp.jvm.args="-Djavax.net.ssl.trustStore=$TRUST -Djavax.net.ssl.trustStorePassword=changeit"
