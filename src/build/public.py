#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml and ids.xml so that every resource the packed
resources hold and the hand-kept R names keeps the R's id. Run after a build
(it reads target/resources.ap_), then build again."""
import re, subprocess, os
os.chdir(os.path.join(os.path.dirname(__file__), '..', '..'))
r = open('src/main/java/com/apps/bsideme/gennadygolovkin/R.java').read()
kept, kind = {}, None
for line in r.splitlines():
    m = re.match(r'\s*public static final class (\w+)', line)
    if m:
        kind = m.group(1)
    m = re.match(r'\s*public static final int (\w+) = (\d+);', line)
    if m and kind != 'styleable':
        kept[(kind, m.group(1))] = int(m.group(2))
dump = subprocess.run(['aapt', 'dump', 'resources', 'target/resources.ap_'], capture_output=True, text=True).stdout
packed = {}
for t, n in re.findall(r'spec resource 0x\w+ [\w.]+:(\w+)/([\w.]+):', dump):
    packed[(t, n.replace('.', '_'))] = n
pins = sorted((kept[k], k[0], packed[k]) for k in packed if k in kept)
with open('src/main/res/values/public.xml', 'w') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for i, t, n in pins:
        f.write('    <public type="%s" name="%s" id="0x%08x" />\n' % (t, n, i))
    f.write('</resources>\n')
with open('src/main/res/values/ids.xml', 'w') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for i, t, n in pins:
        if t == 'id':
            f.write('    <item type="id" name="%s" />\n' % n)
    f.write('</resources>\n')
print(len(pins), 'pins')
