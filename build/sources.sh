#!/usr/bin/env bash
# Links the app's sources to compile into target/listed-src, the source root Maven compiles:
#   listed (default): the files in build/sources.txt, those that compile;
#   all (mvn -Pall compile): every source file under src/main/java, to see the errors left.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/listed-src; mkdir -p target/listed-src
# compiled app classes of an earlier build must not stand in for sources left out of the list
rm -rf target/classes/com/bribevik target/classes/unnamed target/classes/org/pjsip
if [ "${1:-listed}" = all ]; then
  (cd src/main/java && find . -name '*.java' ! -name 'CallScreenActivity$9.java' | sed 's#^\./#src/main/java/#')
else
  grep -v '^#' build/sources.txt | sed '/^$/d'
fi | while read -r f; do
  rel=${f#src/main/java/}
  mkdir -p "target/listed-src/$(dirname "$rel")"
  ln -s "$PWD/$f" "target/listed-src/$rel"
done
