#!/usr/bin/python3
"""Stands in for the vehicle's cameras: a loopback RTSP camera, rtsp://127.0.0.1:PORT/cam, serving an H.264 .mkv in real time.
Usage: rtsp_cam.py [port] [file.mkv]. The file source is seekable, so ffmpeg's `-ss` (PAUSE + PLAY Range) works;
a live videotestsrc cannot seek and leaves ffmpeg hanging.
The file is made with: ffmpeg -f lavfi -i testsrc=size=640x360:rate=15 -t 600 -c:v libx264 -g 15 -bf 0 -pix_fmt yuv420p cam.mkv
(-bf 0: without it ffmpeg cannot copy the RTSP stream to RTMP/FLV: "Packet is missing PTS".)"""
import sys, gi
gi.require_version('Gst', '1.0'); gi.require_version('GstRtspServer', '1.0')
from gi.repository import Gst, GstRtspServer, GLib
Gst.init(None)
port = sys.argv[1] if len(sys.argv) > 1 else '8554'
path = sys.argv[2] if len(sys.argv) > 2 else 'cam.mkv'
srv = GstRtspServer.RTSPServer(); srv.set_address('127.0.0.1'); srv.set_service(port)
f = GstRtspServer.RTSPMediaFactory(); f.set_shared(False)   # each client gets its own pipeline
f.set_launch(f'( filesrc location="{path}" ! matroskademux ! h264parse '
             '! rtph264pay name=pay0 pt=96 config-interval=1 )')
srv.get_mount_points().add_factory('/cam', f)
srv.attach(None)
print(f'rtsp://127.0.0.1:{port}/cam ready ({path})', flush=True)
GLib.MainLoop().run()
