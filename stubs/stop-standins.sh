#!/bin/bash
# Ends the stand-ins that stubs/start-standins.sh started (their pids are in target/standins/pids).
cd "$(dirname "$0")/.."
PIDS=target/standins/pids
[ -f "$PIDS" ] || exit 0
for pid in $(cat "$PIDS"); do kill "$pid" 2>/dev/null; done
for pid in $(cat "$PIDS"); do
  for i in 1 2 3 4 5 6 7 8 9 10; do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
  kill -9 "$pid" 2>/dev/null
done
rm -f "$PIDS"
echo "stand-ins stopped"
