#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: every resource that res/ defines, pinned to the id that
the first commit's R.java gives it (ids also get their <item type="id">). Run after changing res/."""
import os, re, sys
import xml.etree.ElementTree as ET

root = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
res = os.path.join(root, 'src/main/res')
rjava = open(os.path.join(root, 'src/main/java/com/draletra/smart/R.java')).read()

ids = {}
for block in re.finditer(r'public static final class (\w+) \{(.*?)\n\t\}', rjava, re.S):
    kind = block.group(1)
    for name, value in re.findall(r'int (\w+) = (0x[0-9a-fA-F]+);', block.group(2)):
        ids[(kind, name)] = value

defined = {}
def add(kind, name):
    defined[(kind, name.replace('.', '_'))] = name

VALUE_TAGS = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'integer': 'integer',
              'string-array': 'array', 'integer-array': 'array', 'array': 'array',
              'style': 'style', 'attr': 'attr', 'bool': 'bool', 'drawable': 'drawable'}
for folder in sorted(os.listdir(res)):
    path = os.path.join(res, folder)
    kind = folder.split('-')[0]
    for f in sorted(os.listdir(path)):
        if kind == 'values':
            if f == 'public.xml':
                continue
            for el in ET.parse(os.path.join(path, f)).getroot().iter():
                name = el.get('name')
                if name is None or name.startswith('android:'):
                    continue
                if el.tag == 'item' and el.get('type'):
                    add(el.get('type'), name)
                elif el.tag in VALUE_TAGS:
                    add(VALUE_TAGS[el.tag], name)
        else:
            add(kind, f.split('.')[0])
            if f.endswith('.xml'):
                for name in re.findall(r'@\+id/(\w+)', open(os.path.join(path, f)).read()):
                    add('id', name)

out = ['<?xml version="1.0" encoding="utf-8"?>', '<!-- Written by .ci/public_xml.py from R.java -->', '<resources>']
missing = []
for kind, name in sorted(defined):
    if (kind, name) not in ids:
        missing.append(kind + '/' + name)
        continue
    if kind == 'id':
        out.append('    <item type="id" name="%s" />' % name)
for kind, name in sorted(defined):
    if (kind, name) in ids:
        out.append('    <public type="%s" name="%s" id="%s" />' % (kind, defined[(kind, name)], ids[(kind, name)]))
out.append('</resources>')
open(os.path.join(res, 'values/public.xml'), 'w').write('\n'.join(out) + '\n')
if missing:
    print('not in R.java (no id pinned): ' + ' '.join(missing))
