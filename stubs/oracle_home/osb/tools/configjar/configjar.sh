#!/bin/bash
# Stand-in for $MW_HOME/osb/tools/configjar/configjar.sh of Oracle Service Bus 12c (not to be had
# here): reads the settings file given by -settingsfile and packs the resources it includes
# (configjar/resourceLevel/resources/include, paths relative to the folder holding the source
# projects) into the jar named by configjar/@jar. A missing resource fails the build.
while [ $# -gt 0 ]; do
  if [ "$1" = "-settingsfile" ]; then SETTINGS="$2"; shift; fi
  shift
done
if [ ! -f "$SETTINGS" ]; then
  echo "settings file not found: $SETTINGS"
  exit 1
fi
JAR=$(grep -o ' jar="[^"]*"' "$SETTINGS" | head -1 | sed 's/ jar="\(.*\)"/\1/')
PROJECT=$(grep -o ' dir="[^"]*"' "$SETTINGS" | head -1 | sed 's/ dir="\(.*\)"/\1/')
INCLUDES=()
while read -r name; do
  INCLUDES+=("$name")
done < <(grep -o '<[^>]*include name="[^"]*"' "$SETTINGS" | sed 's/.* name="\(.*\)"/\1/')
echo "configjar: ${#INCLUDES[@]} resources of $(dirname "$PROJECT") into $JAR"
cd "$(dirname "$PROJECT")" && "$JAVA_HOME/bin/jar" cvf "$JAR" "${INCLUDES[@]}"
