#!/usr/bin/env bash
# Sets up this machine for the build and the tests: Debian's aapt and framework resources, the
# chat server stand-in's npm packages, the chat hosts pointed at this machine, and the stand-in
# started in the background (log in target/server.log, pid in target/server.pid).
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update
  apt-get install -y aapt android-framework-res
fi
command -v node >/dev/null || { apt-get update; apt-get install -y nodejs npm; }
(cd stubs/server && npm ci --no-audit --no-fund)
grep -q 'api.chat-service.example' /etc/hosts ||
  echo '127.0.0.1 api.chat-service.example doc.chat-service.example' >> /etc/hosts
mkdir -p target
if ! (echo > /dev/tcp/127.0.0.1/8888) 2>/dev/null; then
  nohup node stubs/server/server.js > target/server.log 2>&1 &
  echo $! > target/server.pid
  for _ in $(seq 50); do
    (echo > /dev/tcp/127.0.0.1/8888) 2>/dev/null && (echo > /dev/tcp/127.0.0.1/80) 2>/dev/null && exit 0
    sleep 0.2
  done
  cat target/server.log
  exit 1
fi
