@echo off
rem OSB configjar: copied by ConfigJarExec into the work directory and run as "cmd /c configjar -settingsfile settings.xml".
rem MVN_CONFIGJAR_HOME is %MW_HOME%\osb\tools\configjar, MVN_CONFIGJAR_TMPDIR the temporary directory of the build.
call "%MVN_CONFIGJAR_HOME%\setenv.cmd"
if not exist "%MVN_CONFIGJAR_TMPDIR%" mkdir "%MVN_CONFIGJAR_TMPDIR%"
set JAVA_OPTS=%JAVA_OPTS% -Djava.io.tmpdir=%MVN_CONFIGJAR_TMPDIR%
call "%MVN_CONFIGJAR_HOME%\configjar.cmd" %*
