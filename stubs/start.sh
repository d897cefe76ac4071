#!/usr/bin/env bash
# Starts the stand-in device, attaches it to the adb server as 127.0.0.1:6520 and runs
# Device.Main on it (device index 0); the stand-in stops when the program ends.
set -euo pipefail
cd "$(dirname "$0")/.."
port=6520
java stubs/device/StandInDevice.java "$port" &
device=$!
trap 'adb disconnect "127.0.0.1:$port" >/dev/null 2>&1 || true; kill "$device" 2>/dev/null || true' EXIT
until adb connect "127.0.0.1:$port" | grep -q "connected to"; do sleep 1; done
adb -s "127.0.0.1:$port" wait-for-device
# Java's XRender pipeline draws the scaled picture washed out on a translucent window under Xvfb
export MAVEN_OPTS="${MAVEN_OPTS:-} -Dsun.java2d.xrender=false"
mvn -q -B compile exec:java -Dexec.args=0
