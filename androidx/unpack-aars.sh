#!/bin/bash
# Unpacks each AAR under aar/<name>/, makes aapt v1 accept its <id> tags, and unzips its
# classes.jar into classes/ (run in the module's target folder).
set -e
rm -rf aar && mkdir -p aar classes
for f in aars/*.aar; do
  name=$(basename "$f" .aar)
  mkdir -p "aar/$name"
  (cd "aar/$name" && jar xf "../../$f")
  for v in "aar/$name"/res/values/values.xml; do
    [ -f "$v" ] && sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$v"
  done
  [ -f "aar/$name/classes.jar" ] && (cd classes && jar xf "../aar/$name/classes.jar")
done
rm -rf classes/META-INF
