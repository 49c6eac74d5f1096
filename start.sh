#!/usr/bin/env bash
# The start: brings up the stand-ins (stubs/start-standins.sh), then runs the app under Robolectric
# as the device's OS would (DeviceStart), and stops the stand-ins at the end.
# Usage: ./start.sh [SERIAL] [PASS] [SECONDS]
set -e
cd "$(dirname "$0")"
bash stubs/start-standins.sh
trap 'bash stubs/stop-standins.sh' EXIT
mvn -q -B test -Dtest=DeviceStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dapp.serial="${1:-}" -Dapp.pass="${2:-}" -Dapp.seconds="${3:-120}" \
  -Dapp.portal="http://127.0.0.1:${PORTAL_PORT:-18080}"
