#!/bin/sh
# Packs each listing here into the table of the same number in src/main/resources, with the
# project's tables.py beside it. The four fighters share the listings 00-12: fighter c reads
# tables 13c to 13c+12.
set -e
cd "$(dirname "$0")"
for listing in *.txt; do
    n=$(basename "$listing" .txt)
    python3 tables.py "$listing" "../resources/$(expr "$n" + 0)"
done
for c in 1 2 3; do
    for k in $(seq 0 12); do
        cp "../resources/$k" "../resources/$((13 * c + k))"
    done
done
