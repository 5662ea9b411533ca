#!/bin/bash
# Builds the test CHMs beside this script with chmcmd (fp-utils); needs python3.
set -e
out=$(cd "$(dirname "$0")" && pwd)
t=$(mktemp -d); trap 'rm -rf "$t"' EXIT; cd "$t"
page() { mkdir -p "$(dirname "$1")"; echo "<html><head><title>$2</title></head><body>$3</body></html>" >"$1"; }
obj() { echo "<LI><OBJECT type=\"text/sitemap\"><param name=\"Name\" value=\"$1\">${2:+<param name=\"Local\" value=\"$2\">}</OBJECT>"; }

# garden.chm
mkdir g && cd g
page intro.html Introduction '<h1>Garden Handbook</h1><p>Good soil makes a good garden.</p>
<a href="ch1/soil.html">Soil</a> <a href="/ch2/water.html">Water</a> <a href="MS-ITS:other.chm::/other.html">Other</a>
<img src="img/leaf.png">'
page ch1/soil.html Soil '<p id="loam">Loam soil holds water and air.</p>'
page ch1/compost.html Compost '<p>Compost feeds the soil with humus.</p>'
page ch2/water.html Water '<p id="top">Water soilless pots often; wet soils drain slowly.</p>'
python3 - <<'PY'
import random, struct, zlib, os
r = random.Random(7)
w = "rose tulip fern moss oak elm seed root leaf stem bud bloom hedge lawn rake hoe spade bed pot vine".split()
with open("big.html", "w") as f:
    f.write("<html><head><title>Big Page</title></head><body>\n")
    for i in range(3000):
        f.write("<p>%s.</p>\n" % " ".join(r.choice(w) for _ in range(7)))
    f.write("<p>The last marker sentence: purple carrots grow at midnight.</p>\n</body></html>\n")
def chunk(t, d): return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
os.mkdir("img")
open("img/leaf.png", "wb").write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 2, 2, 8, 2, 0, 0, 0))
    + chunk(b"IDAT", zlib.compress(b"\0\0\x80\0\0\x80\0\0\0\x80\0\0\x80\0")) + chunk(b"IEND", b""))
PY
{ echo '<HTML><BODY><UL>'; obj Introduction intro.html; obj "Chapter 1"
  echo '<UL>'; obj Soil ch1/soil.html; obj Loam 'ch1/soil.html#loam'; obj Compost ch1/compost.html; echo '</UL>'
  obj Water 'ch2/water.html#top'; obj "Big Page" big.html; echo '</UL></BODY></HTML>'; } >toc.hhc
printf '[OPTIONS]\nCompiled file=garden.chm\nContents file=toc.hhc\nDefault topic=intro.html\nFull-text search=Yes\nTitle=Garden Handbook\n\n[FILES]\n' >garden.hhp
printf '%s\n' intro.html ch1/soil.html ch1/compost.html ch2/water.html big.html img/leaf.png >>garden.hhp
chmcmd --no-html-scan garden.hhp >/dev/null 2>&1; cp garden.chm "$out"; cd ..

# other.chm
mkdir o && cd o
page other.html Other '<p>The other book.</p>'
printf '[OPTIONS]\nCompiled file=other.chm\nDefault topic=other.html\nTitle=Other\n\n[FILES]\nother.html\n' >other.hhp
# two windows, for #WINDOWS
printf '\n[WINDOWS]\nmain="Other",,,"other.html","other.html"\nsecond="Second",,,"other.html","other.html"\n' >>other.hhp
chmcmd --no-html-scan other.hhp >/dev/null 2>&1; cp other.chm "$out"; cd ..

# many.chm
mkdir m && cd m
printf '[OPTIONS]\nCompiled file=many.chm\nDefault topic=p000.html\nTitle=Many\n\n[FILES]\n' >many.hhp
for i in $(seq -w 0 299); do page p$i.html "Page $i" "<p>Page number $i.</p>"; echo p$i.html >>many.hhp; done
chmcmd --no-html-scan many.hhp >/dev/null 2>&1; cp many.chm "$out"
