#!/usr/bin/env python3
"""Packs one table listing into the bit format that BaseEngine.loadDecoder reads.

A listing holds one record a line; '#' starts a comment:
    columns N                  # values in each row of a record
    1 2 3 | 4 5 6              # a record of two rows; rows are split by '|'
A value is an integer from -127 to 255. Each column gets the fewest bits that hold its values,
signed when one of them is negative.

    tables.py LISTING.txt PACKED
"""
import sys


def bits_for(lo, hi, signed):
    for n in range(1, 9):
        if signed:
            top = (1 << n) >> 1
            if -(top - 1) <= lo and hi <= top:
                return n
        elif hi < (1 << n):
            return n
    raise SystemExit(f"values {lo}..{hi} do not fit 8 bits")


def read_listing(text):
    columns, records = None, []
    for line in text.splitlines():
        line = line.split("#")[0].strip()
        if not line:
            continue
        if line.startswith("columns"):
            columns = int(line.split()[1])
            continue
        rows = [[int(v) for v in part.split()] for part in line.split("|")]
        for row in rows:
            if len(row) != columns:
                raise SystemExit(f"row {row} has not {columns} values")
        records.append(rows)
    if columns is None or not 1 <= len(records) <= 127:
        raise SystemExit("need 'columns N' and 1 to 127 records")
    return columns, records


def pack(columns, records):
    bits = []

    def put(value, n):
        bits.extend((value >> (n - 1 - i)) & 1 for i in range(n))

    sizes = [len(r) for r in records]
    width = bits_for(0, max(sizes) - 1, False)
    fixed = len(set(sizes)) == 1
    put(1 if fixed else 0, 1)
    put(width - 1, 3)
    put(0, 3)                         # mode 0: plain rows
    put(columns, 8)
    spec = []
    for c in range(columns):
        values = [row[c] for r in records for row in r]
        signed = min(values) < 0
        n = bits_for(min(values), max(values), signed)
        spec.append(n)
        put(n - 1, 3)
        put(1 if signed else 0, 3)    # flag 1: signed; no default, no offset
    put(len(records), 8)
    for s in sizes[:1] if fixed else sizes:
        put(s - 1, width)
    for r in records:
        for row in r:
            for v, n in zip(row, spec):
                put(v & ((1 << n) - 1), n)
    bits += [0] * (-len(bits) % 8)
    return bytes(int("".join(map(str, bits[i:i + 8])), 2) for i in range(0, len(bits), 8))


if __name__ == "__main__":
    if len(sys.argv) != 3:
        raise SystemExit(__doc__)
    with open(sys.argv[1], encoding="utf-8") as listing:
        columns, records = read_listing(listing.read())
    with open(sys.argv[2], "wb") as packed:
        packed.write(pack(columns, records))
