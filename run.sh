#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator's window from target/elfgame.jad, with the
# Play2Me stand-in listening on the JAD's Play2Me-URL (posts kept in target/play2me.log) and the
# SMS stand-in writing to target/sms.log. Needs a desktop, or: xvfb-run -s "-screen 0 800x600x24" ./run.sh
# Extra arguments go to MicroEmulator before the JAD (e.g. --rms file to keep record stores).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
port=$(sed -n 's#^Play2Me-URL: *http://127.0.0.1:\([0-9]*\)/.*#\1#p' target/elfgame.jad)
stubs=target/elfgame-stubs.jar
cp="$stubs:$(cat target/run.classpath)"
java -cp "$cp" play2me.Server "${port:-8642}" target/play2me.log &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
java -Dsms.log=target/sms.log -cp "$cp" org.microemu.app.Main \
    --appclasspath "$stubs" "$@" "$PWD/target/elfgame.jad"
