#!/bin/bash
# Stand-in for $MW_HOME/osb/tools/configjar/setenv.sh of Oracle Service Bus 12c (not to be had
# here): sets JAVA_HOME, which the caller blanks, from the java on the PATH.
if [ -z "$JAVA_HOME" ]; then
  JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")
fi
export JAVA_HOME
