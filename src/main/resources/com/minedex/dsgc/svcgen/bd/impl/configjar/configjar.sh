#!/bin/bash
# OSB configjar 打包脚本：由 ConfigJarExec 复制到工作目录后以 "bash configjar -settingsfile <settings.xml>" 执行。
# MVN_CONFIGJAR_HOME 为 $MW_HOME/osb/tools/configjar，MVN_CONFIGJAR_TMPDIR 为打包临时目录。
. "$MVN_CONFIGJAR_HOME/setenv.sh"
mkdir -p "$MVN_CONFIGJAR_TMPDIR"
export JAVA_OPTS="$JAVA_OPTS -Djava.io.tmpdir=$MVN_CONFIGJAR_TMPDIR"
"$MVN_CONFIGJAR_HOME/configjar.sh" "$@"
