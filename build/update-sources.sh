#!/usr/bin/env bash
# Rewrites build/sources.txt with the largest set of src/main/java files that compiles on its own:
# compiles all files (with stubs/ and the generated R, without a source path), drops each file that has an
# error, and repeats until the rest compiles. Run after `mvn -o -q -Pall compile` has made target/ ready.
set -euo pipefail
cd "$(dirname "$0")/.."
w=$(mktemp -d)
mvn -o -q dependency:build-classpath -Dmdep.outputFile="$w/cp" >/dev/null
rm -rf target/classes/com/bribevik target/classes/unnamed target/classes/org/pjsip
find src/main/java -name '*.java' ! -name 'CallScreenActivity$9.java' | sort > "$w/list"
find stubs target/generated-sources/r -name '*.java' > "$w/fixed"
while :; do
  rm -rf "$w/out"
  if javac --release 17 -nowarn -Xmaxerrs 100000 -encoding UTF-8 -proc:none -implicit:none -d "$w/out" \
       -cp "target/classes:$(cat "$w/cp")" -sourcepath "$w/none" \
       @"$w/fixed" @"$w/list" > "$w/log" 2>&1; then break; fi
  grep -oP '^src/main/java/[^:]+\.java(?=:[0-9]+: error)' "$w/log" | sort -u > "$w/bad" || true
  if grep -qE '^(stubs|target)/[^:]+:[0-9]+: error' "$w/log"; then grep -E '^(stubs|target)/' "$w/log" | head; echo "stubs or R do not compile"; exit 1; fi
  [ -s "$w/bad" ] || { tail -20 "$w/log"; echo "errors outside files"; exit 1; }
  comm -23 "$w/list" "$w/bad" > "$w/next"; mv "$w/next" "$w/list"
  echo "dropped $(wc -l < "$w/bad"), $(wc -l < "$w/list") left"
done
{ echo "# Sources in the build (build/update-sources.sh writes this list; see README)"; cat "$w/list"; } > build/sources.txt
echo "$(wc -l < "$w/list") files compile"
# the tests that compile against them
find src/test/java -name '*.java' | sort > "$w/tests"
while [ -s "$w/tests" ]; do
  rm -rf "$w/tout"
  if javac --release 17 -nowarn -Xmaxerrs 100000 -encoding UTF-8 -proc:none -implicit:none -d "$w/tout" \
       -cp "$w/out:target/classes:$(cat "$w/cp")" -sourcepath "$w/none" @"$w/tests" > "$w/log" 2>&1; then break; fi
  grep -oP '^src/test/java/[^:]+\.java(?=:[0-9]+: error)' "$w/log" | sort -u > "$w/bad" || true
  [ -s "$w/bad" ] || { tail -20 "$w/log"; echo "test errors outside files"; exit 1; }
  comm -23 "$w/tests" "$w/bad" > "$w/next"; mv "$w/next" "$w/tests"
done
{ echo "# Tests in the build (build/update-sources.sh writes this list)"; cat "$w/tests"; } > build/tests.txt
echo "$(wc -l < "$w/tests") tests compile"
rm -rf "$w"
