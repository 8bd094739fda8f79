#!/bin/sh
# Stand-in installer served by the stand-in update server (stubs/update-server): it installs
# nothing, it only leaves a visible trace that TuanTKB downloaded, verified and launched it.
trace="${HOME}/TuanTKB-update-installed.txt"
echo "TuanTKB stand-in installer ran at $(date '+%Y-%m-%d %H:%M:%S') from $0" >> "$trace"
echo "Stand-in installer: wrote $trace"
