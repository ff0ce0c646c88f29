#!/bin/sh
# Builds the JNI library of the transcoder engine stand-in (not rebuilt engine; see TranscoderNativeEngine) into
# stubs/target/native/libtranscodersessionnativestandin.so. Run from the project root: sh stubs/src/main/native/build.sh
set -e
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
OUT=stubs/target/native
mkdir -p "$OUT"
cc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
	-o "$OUT/libtranscodersessionnativestandin.so" stubs/src/main/native/TranscoderSessionNativeStandIn.c
