#!/bin/bash
# Compiles every source (as the `all` profile does) into a private folder, so that several people can check
# the tree at once; prints javac's errors. Run `mvn -q generate-sources` once before.
# Usage: build/check.sh [more javac args]   e.g. build/check.sh | python3 ../shared/errors-by-folder.py
cd "$(dirname "$0")/.."
out=$(mktemp -d); trap 'rm -rf "$out"' EXIT
find src/main/java target/generated-sources/r target/cordova/src stubs/java -name '*.java' 2>/dev/null > "$out/files"
javac -nowarn -proc:none -encoding UTF-8 -Xmaxerrs 100000 -d "$out" \
  -cp "$(cat target/classpath.txt):target/aar-classes" "$@" @"$out/files" 2>&1
