#!/bin/sh
# Makes the host's sample videos in stubs/host/media (the device storage's contents, laid out as
# under /storage/emulated/0). Run once by hand with Debian's ffmpeg; the clips are committed, so
# builds and CI need no ffmpeg. Small H.264/AAC MP4s, moov first, no timestamps in the metadata.
set -eu
cd "$(dirname "$0")/media"
clip() { # out size seconds video-source tone-Hz
  mkdir -p "$(dirname "$1")"
  ffmpeg -v error -y -f lavfi -i "$4=size=$2:rate=15" -f lavfi -i "sine=frequency=$5:sample_rate=22050" \
    -t "$3" -c:v libx264 -preset veryslow -crf 38 -pix_fmt yuv420p -g 30 \
    -c:a aac -b:a 24k -ac 1 -map_metadata -1 -fflags +bitexact -flags:v +bitexact -flags:a +bitexact \
    -movflags +faststart "$1"
}
clip "Movies/Sunset Drive.mp4"                        320x180 6   testsrc2   440
clip "Movies/city_lights.mp4"                         256x144 2   smptebars  660
clip "DCIM/Camera/VID_20240315_101530.mp4"            180x320 3.5 testsrc    520
clip "DCIM/Camera/VID_20240316_184502.mp4"            320x240 4   rgbtestsrc 330
clip "Welcome.mp4"                                    240x136 1.5 testsrc2   880
clip "Whatsapp/Media/.Statuses/3f9c2e1b7d04c55a.mp4"  144x256 5   testsrc2   300
clip "Whatsapp/Media/.Statuses/8b21d6e0a4c9f713.mp4"  256x144 2.5 smptehdbars 750
