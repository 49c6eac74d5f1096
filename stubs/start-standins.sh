#!/bin/bash
# Starts the stand-ins in the background: the camera (RTSP 127.0.0.1:8554), the streaming server
# (RTMP 127.0.0.1:1935) and the portal (HTTP 127.0.0.1:${PORTAL_PORT:-18080}).
# Logs: target/standins/*.log; pids: target/standins/pids (stubs/stop-standins.sh ends them).
set -e
cd "$(dirname "$0")/.."
DIR="$PWD/target/standins"
PORTAL_PORT="${PORTAL_PORT:-18080}"
[ -f "$DIR/pids" ] && bash stubs/stop-standins.sh
mkdir -p "$DIR/rec/SERIAL123" "$DIR/rec/CALL123" "$DIR/uploads" "$DIR/nginx"

if [ ! -s "$DIR/cam.mkv" ]; then
  echo "making the camera file target/standins/cam.mkv"
  ffmpeg -nostdin -loglevel error -y -f lavfi -i testsrc=size=640x360:rate=15 -t 600 \
    -c:v libx264 -g 15 -bf 0 -pix_fmt yuv420p "$DIR/cam.part.mkv"
  mv "$DIR/cam.part.mkv" "$DIR/cam.mkv"
fi

/usr/bin/python3 stubs/camera/rtsp_cam.py 8554 "$DIR/cam.mkv" > "$DIR/camera.log" 2>&1 &
echo $! > "$DIR/pids"

sed "s|@REC@|$DIR/rec|" stubs/streaming/nginx.conf.in > "$DIR/nginx/nginx.conf"
nginx -p "$DIR/nginx/" -c nginx.conf > "$DIR/nginx.log" 2>&1 &
echo $! >> "$DIR/pids"

java stubs/portal/PortalStandIn.java --port "$PORTAL_PORT" --data stubs/portal/data \
  --uploads target/standins/uploads > "$DIR/portal.log" 2>&1 &
echo $! >> "$DIR/pids"

for entry in camera:8554 nginx:1935 portal:$PORTAL_PORT; do
  name=${entry%%:*}; port=${entry##*:}
  for i in $(seq 1 120); do
    (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break
    if [ "$i" = 120 ]; then
      echo "$name did not answer on port $port; its log:"; tail -20 "$DIR/$name.log"
      bash stubs/stop-standins.sh; exit 1
    fi
    sleep 0.5
  done
  echo "$name answers on 127.0.0.1:$port"
done
