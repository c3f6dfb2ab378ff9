#!/usr/bin/env bash
# Stand-in for the engine: builds it and lays out a TERR home for it.
#   build.sh JAVA_HOME CLASSES_DIR ENGINE_CLASSES_DIR TERR_HOME
# TERR_HOME/lib/libengine.so              an empty shared library in place of the engine
# TERR_HOME/lib/engine.jar                the stand-in's evaluator (stubs/engine)
# TERR_HOME/library/terrJava/libs/terrJava.so   the JNI shim (stubs/terrJava.c)
# TERR_HOME/library/terrJava/java/terrJava.jar  the project's own classes, for TerrJavaRemote
set -euo pipefail
java_home=$1 classes=$2 engine_classes=$3 terr_home=$4
stubs=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$terr_home/lib" "$terr_home/library/terrJava/libs" "$terr_home/library/terrJava/java" "$engine_classes"
gcc -shared -fPIC -o "$terr_home/lib/libengine.so" -x c /dev/null
gcc -shared -fPIC -Wall -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$terr_home/library/terrJava/libs/terrJava.so" "$stubs/terrJava.c"
"$java_home/bin/javac" -nowarn -encoding UTF-8 -d "$engine_classes" -cp "$classes" "$stubs"/engine/enginestub/*.java
"$java_home/bin/jar" cf "$terr_home/lib/engine.jar" -C "$engine_classes" .
"$java_home/bin/jar" cf "$terr_home/library/terrJava/java/terrJava.jar" -C "$classes" .
