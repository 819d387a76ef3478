#!/bin/bash
# Merges src/main/assets and the browser build of OpenLayers (npm package "ol": dist/ol.js, ol.css)
# into <build-dir>/assets, which aapt-link.sh hands to aapt; the ol files are not committed.
# usage: npm-assets.sh <basedir> <build-dir>
set -euo pipefail
OL_VERSION=10.11.0
BASEDIR=$1
TARGET=$2
OUT="$TARGET/assets"
PKG="$TARGET/npm/ol-$OL_VERSION.tgz"
command -v npm >/dev/null || { echo "npm not found: apt-get install npm" >&2; exit 1; }
if [ ! -f "$PKG" ]; then
  mkdir -p "$TARGET/npm"
  (cd "$TARGET/npm" && npm pack --silent --prefer-offline "ol@$OL_VERSION" >/dev/null)
fi
rm -rf "$OUT"; mkdir -p "$OUT/www/ol"
[ -d "$BASEDIR/src/main/assets" ] && cp -R "$BASEDIR/src/main/assets/." "$OUT/"
tar -xzf "$PKG" -C "$OUT/www/ol" --strip-components=1 package/ol.css
tar -xzf "$PKG" -C "$OUT/www/ol" --strip-components=2 package/dist/ol.js
echo "assets: $(cd "$OUT" && find . -type f | wc -l) files, ol $OL_VERSION"
