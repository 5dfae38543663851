#!/usr/bin/env bash
# Links the sources to compile into target/listed-src and target/listed-test, the source roots Maven compiles:
#   listed (default): the files that build/sources.txt and build/tests.txt list, those that compile;
#   all (mvn -Pall compile): every source file under src/main/java, to see the errors left.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/listed-src target/listed-test; mkdir -p target/listed-src target/listed-test
# compiled app classes of an earlier build must not stand in for sources left out of the list
rm -rf target/classes/com/bribevik target/classes/unnamed target/classes/org/pjsip target/test-classes/com/bribevik target/test-classes/unnamed
link() { # list-file source-root target-dir
  while read -r f; do
    rel=${f#$2/}
    mkdir -p "$3/$(dirname "$rel")"
    ln -s "$PWD/$f" "$3/$rel"
  done
}
if [ "${1:-listed}" = all ]; then
  (cd src/main/java && find . -name '*.java' ! -name 'CallScreenActivity$9.java' | sed 's#^\./#src/main/java/#') | link x src/main/java target/listed-src
  (cd src/test/java && find . -name '*.java' | sed 's#^\./#src/test/java/#') | link x src/test/java target/listed-test
else
  grep -v '^#' build/sources.txt | sed '/^$/d' | link x src/main/java target/listed-src
  grep -v '^#' build/tests.txt | sed '/^$/d' | link x src/test/java target/listed-test
fi
