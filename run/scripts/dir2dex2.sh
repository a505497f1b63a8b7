#!/bin/sh
# dir2dex2.sh <jar> <dex>: converts a jar of classes to a dex with dex2jar's jar2dex, taken from
# yanclouddev.jar beside this folder (or from CLASSPATH when the program runs from its classes).
here=$(cd "$(dirname "$0")/.." && pwd)
exec java -cp "$here/yanclouddev.jar:$CLASSPATH" com.googlecode.dex2jar.tools.Jar2Dex -f -o "$2" "$1"
