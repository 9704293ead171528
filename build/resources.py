#!/usr/bin/env python3
"""Links the app's resources with Debian's aapt (v1) for Robolectric; run by the pom at generate-sources.

Usage: resources.py ANDROID_ALL_JAR
Reads target/aar/runtime.txt and test.txt (the AARs, in dependency order), unpacks them, links
src/main/res with them into target/resources.ap_, keeps every id of the committed R.java, and
writes an R class for each library package into target/generated-sources/r.
"""
import os, re, shutil, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(BASE, 'target')
AAR = os.path.join(T, 'aar')
RES = os.path.join(BASE, 'src', 'main', 'res')
MANIFEST = os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml')
R_JAVA = os.path.join(BASE, 'src', 'main', 'java', 'com', 'cyvovik', 'bydautolock', 'R.java')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
FRAMEWORK_EXT = os.path.join(AAR, 'framework-ext.apk')
LAST_API29_ATTR = 0x01010606


def run(cmd):
    p = subprocess.run(cmd, capture_output=True, text=True)
    if p.returncode != 0:
        sys.exit(' '.join(cmd[:3]) + ' ...\n' + p.stdout + p.stderr)
    return p.stdout


def aar_list(name):
    text = open(os.path.join(AAR, name)).read().strip()
    return [p for p in text.split(os.pathsep) if p.endswith('.aar')]


def unpack(aar, classes_dir):
    """Unzips one AAR to target/aar/NAME and its jars into classes_dir; returns the folder."""
    out = os.path.join(AAR, os.path.basename(aar)[:-4])
    if not os.path.isdir(out):
        zipfile.ZipFile(aar).extractall(out)
        fix_res(os.path.join(out, 'res'))
    os.makedirs(classes_dir, exist_ok=True)
    jars = [os.path.join(out, 'classes.jar')]
    libs = os.path.join(out, 'libs')
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith('.jar')]
    for jar in jars:
        if os.path.exists(jar):
            zipfile.ZipFile(jar).extractall(classes_dir)
    return out


def fix_res(res):
    """Rewrites the AAPT2-era XML that aapt v1 rejects (in the unpacked copies only)."""
    if not os.path.isdir(res):
        return
    for d in os.listdir(res):
        m = re.search(r'-v(\d+)', d)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, d))
    for root, _, files in os.walk(res):
        for f in files:
            if not f.endswith('.xml'):
                continue
            path = os.path.join(root, f)
            s = open(path, encoding='utf-8').read()
            t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            t = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', t)
            t = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', t)
            t = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                       r'<item name="\1" type="dimen" format="fraction">\2</item>', t)
            if os.path.basename(root).startswith('layout'):
                t = t.replace('"@id/', '"@+id/')
            if t != s:
                open(path, 'w', encoding='utf-8').write(t)


def framework_ext(android_all):
    """A second framework package declaring the android attrs newer than API 29."""
    if os.path.exists(FRAMEWORK_EXT):
        return
    out = run(['javap', '-constants', '-cp', android_all, 'android.R$attr'])
    known = set(re.findall(r'spec resource \S+ android:\^?attr(?:-private)?/(\w+)', run(['aapt', 'dump', 'resources', FRAMEWORK])))
    attrs = [(n, int(v)) for n, v in re.findall(r'static final int (\w+) = (-?\d+);', out)
             if int(v) > LAST_API29_ATTR and n not in known]
    d = os.path.join(AAR, 'framework-ext')
    os.makedirs(os.path.join(d, 'res', 'values'), exist_ok=True)
    open(os.path.join(d, 'AndroidManifest.xml'), 'w').write(
        '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    fmt = 'reference|string|integer|boolean|color|float|dimension|fraction'
    body = ''.join('<attr name="%s" format="%s"/>\n<public type="attr" name="%s" id="0x%08x"/>\n'
                   % (n, fmt, n, v) for n, v in attrs)
    open(os.path.join(d, 'res', 'values', 'attrs.xml'), 'w').write('<resources>\n' + body + '</resources>\n')
    run(['aapt', 'package', '-f', '-x', '-M', os.path.join(d, 'AndroidManifest.xml'),
         '-S', os.path.join(d, 'res'), '-I', FRAMEWORK, '-F', FRAMEWORK_EXT])


def committed_ids():
    """(type, name) -> id of the committed R.java."""
    ids, kind = {}, None
    for line in open(R_JAVA, encoding='utf-8'):
        m = re.search(r'class (\w+) \{', line)
        if m:
            kind = m.group(1)
        m = re.search(r'static int (\w+) = (\d+);', line)
        if m and kind != 'R':
            ids[(kind, m.group(1))] = int(m.group(2))
    return ids


def res_name(kind, java_name):
    """R.java's Theme_BydAutoLock is the style Theme.BydAutoLock."""
    return java_name.replace('_', '.') if kind == 'style' else java_name


def defined():
    """(type, name) of every resource that src/main/res defines."""
    found = set()
    for d in os.listdir(RES):
        kind = d.split('-')[0]
        for f in os.listdir(os.path.join(RES, d)):
            path = os.path.join(RES, d, f)
            if kind != 'values':
                found.add((kind, f.split('.')[0]))
                continue
            s = open(path, encoding='utf-8').read()
            for tag, name in re.findall(r'<(\w+(?:-array)?)\s+name="([^"]+)"', s):
                kind2 = {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
                found.add((kind2, name))
            for name, kind2 in re.findall(r'<item\s+name="([^"]+)"\s+type="(\w+)"', s):
                found.add((kind2, name))
    return found


def public_res(ids):
    """Generated res pinning each committed id, so aapt gives every resource R.java's value."""
    d = os.path.join(AAR, 'app-public', 'values')
    os.makedirs(d, exist_ok=True)
    have = defined()
    pub = ['<public type="%s" name="%s" id="0x%08x"/>' % (k, res_name(k, n), v)
           for (k, n), v in sorted(ids.items()) if k == 'id' or (k, res_name(k, n)) in have]
    idx = ['<item type="id" name="%s"/>' % n for (k, n) in sorted(ids) if k == 'id']
    open(os.path.join(d, 'public.xml'), 'w').write('<resources>\n' + '\n'.join(pub) + '\n</resources>\n')
    open(os.path.join(d, 'ids.xml'), 'w').write('<resources>\n' + '\n'.join(idx) + '\n</resources>\n')
    return have


def read_symbols(path):
    """R.txt lines -> {(type, name): (java type, value)}."""
    syms = {}
    for line in open(path):
        parts = line.split(' ', 3)
        if len(parts) == 4:
            syms[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return syms


def library_r(folders, final):
    """One R.java a library package, with that AAR's symbols at the linked values."""
    out_root = os.path.join(T, 'generated-sources', 'r')
    shutil.rmtree(out_root, ignore_errors=True)
    by_pkg = {}
    for f in folders:
        rtxt = os.path.join(f, 'R.txt')
        if not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0:
            continue
        pkg = re.search(r'package="([^"]+)"', open(os.path.join(f, 'AndroidManifest.xml')).read()).group(1)
        by_pkg.setdefault(pkg, set()).update(read_symbols(rtxt))
    for pkg, keys in by_pkg.items():
        classes = {}
        for kind, name in sorted(keys):
            if (kind, name) in final:
                jtype, value = final[(kind, name)]
                classes.setdefault(kind, []).append('    public static %s %s = %s;' % (jtype, name, value))
        src = 'package %s;\n\npublic final class R {\n' % pkg
        for kind, lines in sorted(classes.items()):
            src += '  public static final class %s {\n  %s\n  }\n' % (kind, '\n  '.join(lines))
        d = os.path.join(out_root, *pkg.split('.'))
        os.makedirs(d, exist_ok=True)
        open(os.path.join(d, 'R.java'), 'w').write(src + '}\n')


def main():
    android_all = sys.argv[1]
    framework_ext(android_all)
    runtime = aar_list('runtime.txt')
    folders = [unpack(a, os.path.join(T, 'classes')) for a in runtime]
    test_only = [a for a in aar_list('test.txt') if a not in runtime]
    for a in test_only:
        unpack(a, os.path.join(T, 'test-classes'))
    ids = committed_ids()
    have = public_res(ids)
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '-M', MANIFEST, '-I', FRAMEWORK,
           '-I', FRAMEWORK_EXT, '-S', RES, '-S', os.path.join(AAR, 'app-public')]
    for f in folders:
        if os.path.isdir(os.path.join(f, 'res')):
            cmd += ['-S', os.path.join(f, 'res')]
    os.makedirs(os.path.join(AAR, 'aapt-r'), exist_ok=True)
    run(cmd + ['-m', '-J', os.path.join(AAR, 'aapt-r'), '--output-text-symbols', AAR,
               '-F', os.path.join(T, 'resources.ap_')])
    final = read_symbols(os.path.join(AAR, 'R.txt'))
    wrong = ['%s/%s' % k for k, v in ids.items() if (k[0], res_name(*k)) in have
             and (k not in final or int(final[k][1], 16) != v)]
    if wrong:
        sys.exit('linked ids differ from R.java: ' + ', '.join(sorted(wrong)))
    library_r(folders, final)


if __name__ == '__main__':
    main()
