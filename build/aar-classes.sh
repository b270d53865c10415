#!/bin/bash
# Puts every AAR's classes.jar on the class path by unpacking it into target/classes.
set -euo pipefail
mkdir -p target/classes
for jar in target/aar-x/*/classes.jar; do
  (cd target/classes && jar xf "../../$jar")
done
rm -rf target/classes/META-INF/*.kotlin_module.tmp 2>/dev/null || true
