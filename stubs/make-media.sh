#!/bin/sh
# Stands in for the app's server: makes the stub's media once (ffmpeg test sources only).
# Run from the project root: sh stubs/make-media.sh   (writes stubs/data/media/)
set -e
M=stubs/data/media
F="ffmpeg -hide_banner -loglevel error -y"
mkdir -p $M/hls $M/img
# HLS: 2 s of testsrc + sine, two renditions (240p, 144p), 1 s segments.
for v in 240:426 144:256; do
  h=${v%%:*}; w=${v##*:}
  $F -f lavfi -i testsrc=s=${w}x${h}:r=10:d=2 -f lavfi -i sine=f=440:d=2 \
     -c:v libx264 -pix_fmt yuv420p -profile:v baseline -preset veryfast -b:v 60k -g 10 -keyint_min 10 -sc_threshold 0 \
     -c:a aac -b:a 24k -ac 1 -ar 22050 -f hls -hls_time 1 -hls_playlist_type vod \
     -hls_segment_filename $M/hls/${h}p_%d.ts $M/hls/${h}p.m3u8
  sed -i '1a # Stands in for the app'"'"'s server: stub HLS rendition.' $M/hls/${h}p.m3u8
done
# Progressive MP4: 2 s, 160x90, moov atom first.
$F -f lavfi -i testsrc=s=160x90:r=10:d=2 -f lavfi -i sine=f=660:d=2 \
   -c:v libx264 -pix_fmt yuv420p -profile:v baseline -preset veryfast -b:v 40k -c:a aac -b:a 24k -ac 1 -ar 22050 \
   -movflags +faststart $M/clip.mp4
# Placeholder images: one solid colour each (name:colour:size).
for spec in \
  poster-1:0x8e3b46:64x96 banner-1:0x8e3b46:160x90 logo-1:0xf2e6d8:96x24 \
  poster-2:0x2f6690:64x96 banner-2:0x2f6690:160x90 logo-2:0xf2e6d8:96x24 \
  poster-3:0x3a7d44:64x96 banner-3:0x3a7d44:160x90 logo-3:0xf2e6d8:96x24 \
  poster-4:0x6d597a:64x96 banner-4:0x6d597a:160x90 logo-4:0xf2e6d8:96x24 \
  poster-11:0xc97b2a:64x96 banner-11:0xc97b2a:160x90 logo-11:0xf2e6d8:96x24 \
  poster-12:0x1b998b:64x96 banner-12:0x1b998b:160x90 logo-12:0xf2e6d8:96x24 \
  poster-21:0xd1495b:64x96 banner-21:0xd1495b:160x90 logo-21:0xf2e6d8:96x24 \
  col-1-poster:0x30343f:64x96 col-1-banner:0x30343f:160x90 \
  col-2-poster:0x5c415d:64x96 col-2-banner:0x5c415d:160x90 \
  avatar-1:0xe4572e:64x64 avatar-2:0xf3a712:64x64 avatar-3:0x29335c:64x64 avatar-4:0x669bbc:64x64 \
  notif:0xffc857:64x64; do
  n=${spec%%:*}; rest=${spec#*:}; c=${rest%%:*}; s=${rest#*:}
  $F -f lavfi -i color=c=$c:s=$s -frames:v 1 $M/img/$n.png
done
# Master playlist naming both renditions (relative URIs, resolved against the master's URL).
cat > $M/hls/master.m3u8 <<'M3U'
#EXTM3U
# Stands in for the app's server: stub HLS master playlist.
#EXT-X-VERSION:3
#EXT-X-STREAM-INF:BANDWIDTH=96000,RESOLUTION=426x240
240p.m3u8
#EXT-X-STREAM-INF:BANDWIDTH=88000,RESOLUTION=256x144
144p.m3u8
M3U
