#!/usr/bin/env python3
# Resource step of the Maven build (generate-sources): unpacks the AARs' classes, rewrites their res for
# Debian's aapt (v1), merges the manifests, runs aapt (R.java + resources apk), writes the library R classes
# and R.navigation, compiles all R classes into the output classes and writes Robolectric's test_config.
# Usage: android_res.py <basedir> <build dir> <android-all jar>
import glob, hashlib, json, os, re, shutil, subprocess, sys, zipfile
import xml.dom.minidom as minidom
import xml.etree.ElementTree as ET

base, out, android_all = (os.path.abspath(a) for a in sys.argv[1:4])
PKG = 'lorvivik.ideappsolutions.com'
FW = '/usr/share/android-framework-res/framework-res.apk'
A = '{http://schemas.android.com/apk/res/android}'
work = os.path.join(out, 'android')
classes, test_classes = os.path.join(out, 'classes'), os.path.join(out, 'test-classes')
app_res, app_manifest = os.path.join(base, 'src/main/res'), os.path.join(base, 'src/main/AndroidManifest.xml')
aars = sorted(glob.glob(os.path.join(out, 'aar/*.aar')))
test_aars = sorted(p for p in glob.glob(os.path.join(out, 'test-aar/*.aar'))
                   if os.path.basename(p) not in {os.path.basename(a) for a in aars})


def stamp(files, h=None):
    h = hashlib.sha1((h or '').encode())
    for f in sorted(files):
        if os.path.exists(f):
            st = os.stat(f)
            h.update(f'{f}|{st.st_size}|{st.st_mtime_ns}\n'.encode())
    return h.hexdigest()


def fresh(path, value):
    return os.path.exists(path) and open(path).read() == value


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for inner in [n for n in z.namelist() if n == 'classes.jar' or re.match(r'libs/[^/]+\.jar$', n)]:
            with z.open(inner) as f, zipfile.ZipFile(f) as j:
                for n in j.namelist():
                    if n.endswith('/') or n.endswith('module-info.class') or n.startswith('META-INF/versions/') \
                            or n == 'META-INF/MANIFEST.MF':
                        continue
                    j.extract(n, dest)


def fix_values(text):
    text = re.sub(r'<macro name="[^"]*">[^<]*</macro>', '', text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r'\s*<item name="android:windowLayoutInDisplayCutoutMode">always</item>', '', text)

    def styleable(m):
        seen, lines = set(), []
        for a in re.findall(r'<attr\b[^>]*?/>|<attr\b[^>]*?>.*?</attr>', m.group(2), re.S):
            name = re.search(r'name="([^"]+)"', a).group(1)
            if name in seen:
                continue
            seen.add(name)
            if name.startswith('android:'):
                a = re.sub(r'\s+format="[^"]*"', '', a)
            lines.append(a)
        return m.group(1) + ''.join(lines) + '</declare-styleable>'
    return re.sub(r'(<declare-styleable\b[^>]*>)(.*?)</declare-styleable>', styleable, text, flags=re.S)


def split_inline(path, res_dir):
    # aapt2's inline <aapt:attr> resources become separate files for aapt v1
    dom = minidom.parse(path)
    root = dom.documentElement
    stem = os.path.splitext(os.path.basename(path))[0]
    for i, node in enumerate(dom.getElementsByTagName('aapt:attr')):
        attr = node.getAttribute('name')
        kind = {'android:animation': 'animator', 'android:interpolator': 'interpolator'}.get(attr, 'drawable')
        child = [c for c in node.childNodes if c.nodeType == c.ELEMENT_NODE][0]
        for k, v in root.attributes.items():
            if k.startswith('xmlns:') and k != 'xmlns:aapt' and not child.hasAttribute(k):
                child.setAttribute(k, v)
        name = f'{stem}_aapt{i}'
        os.makedirs(os.path.join(res_dir, kind), exist_ok=True)
        with open(os.path.join(res_dir, kind, name + '.xml'), 'w') as f:
            f.write('<?xml version="1.0" encoding="utf-8"?>\n' + child.toxml())
        node.parentNode.setAttribute(attr, f'@{kind}/{name}')
        node.parentNode.removeChild(node)
    if root.hasAttribute('xmlns:aapt'):
        root.removeAttribute('xmlns:aapt')
    with open(path, 'w') as f:
        f.write(dom.toxml())


def copy_lib_res(z, dest, macros):
    for n in z.namelist():
        m = re.match(r'res/([^/]+)/([^/]+)$', n)
        if not m:
            continue
        folder, fname = m.groups()
        if re.search(r'-v(3\d)\b', folder):   # framework names newer than API 29 (aapt's framework-res)
            continue
        data = z.read(n)
        target = os.path.join(dest, folder, fname)
        os.makedirs(os.path.dirname(target), exist_ok=True)
        if fname.endswith('.xml'):
            text = data.decode('utf-8')
            for k, v in macros.items():
                text = text.replace('@macro/' + k, v)
            if folder.startswith('values'):
                text = fix_values(text)
            else:
                text = re.sub(r'"@id/', '"@+id/', text)
            data = text.encode('utf-8')
        with open(target, 'wb') as f:
            f.write(data)
        if fname.endswith('.xml') and b'aapt:attr' in data:
            split_inline(target, dest)


def copy_app_res(dest):
    nav = []
    for root, _, names in os.walk(app_res):
        rel = os.path.relpath(root, app_res)
        folder = rel.replace('navigation', 'xml', 1) if rel.startswith('navigation') else rel
        for fname in names:
            src, target = os.path.join(root, fname), os.path.join(dest, folder, fname)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            if rel.startswith('navigation'):
                nav.append(os.path.splitext(fname)[0])
            if fname.endswith('.xml'):
                with open(src, encoding='utf-8') as f:
                    text = f.read().replace('@navigation/', '@xml/')
                if not folder.startswith('values'):
                    text = re.sub(r'"@id/', '"@+id/', text)
                with open(target, 'w', encoding='utf-8') as f:
                    f.write(text)
            else:
                shutil.copyfile(src, target)
    return sorted(set(nav))


def android_names(res_dirs):
    used = set()
    for d in res_dirs:
        for root, _, names in os.walk(d):
            for n in names:
                if not n.endswith('.xml'):
                    continue
                text = open(os.path.join(root, n), encoding='utf-8').read()
                used.update(re.findall(r'@android:([a-z]+/[A-Za-z0-9_]+)', text))
                used.update('attr/' + a for a in re.findall(
                    r'\?android:(?:attr/)?([A-Za-z0-9_]+)|\sandroid:([A-Za-z0-9_]+)\s*=|name="android:([A-Za-z0-9_]+)"', text)
                    for a in a if a)
    return used


def extra_framework(used, d):
    # framework names newer than API 29 (aapt's framework-res) that the res uses: a small extra "android"
    # package with their real ids (from android-all's android.R) for a second -I
    dump = subprocess.run(['aapt', 'dump', 'resources', FW], capture_output=True, text=True).stdout
    missing = sorted(used - set(re.findall(r'spec resource 0x[0-9a-f]+ android:([a-z]+/[A-Za-z0-9_.]+)', dump)))
    apk = os.path.join(d, 'framework-extra.apk')
    if not missing:
        return None
    if fresh(os.path.join(d, 'names'), '\n'.join(missing)) and os.path.exists(apk):
        return apk
    ids = {}
    for t in {m.split('/')[0] for m in missing}:
        jp = subprocess.run(['javap', '-constants', '-cp', android_all, f'android.R${t}'], capture_output=True, text=True).stdout
        ids.update({f'{t}/{n}': int(v) for n, v in re.findall(r'int (\w+) = (-?\d+);', jp)})
    defs = {'attr': '<attr name="{}" format="reference|string|integer|boolean|color|float|dimension|fraction"/>',
            'color': '<color name="{}">#ff000000</color>', 'dimen': '<dimen name="{}">0dp</dimen>',
            'string': '<string name="{}"></string>', 'style': '<style name="{}"/>', 'integer': '<integer name="{}">0</integer>',
            'bool': '<bool name="{}">false</bool>', 'drawable': '<drawable name="{}">#00000000</drawable>',
            'id': '<item type="id" name="{}"/>'}
    pub, val = [], []
    for m in missing:
        t, n = m.split('/')
        if m in ids and t in defs:
            pub.append(f'<public type="{t}" name="{n}" id="0x{ids[m] & 0xffffffff:08x}"/>')
            val.append(defs[t].format(n))
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(os.path.join(d, 'res/values'))
    with open(os.path.join(d, 'res/values/values.xml'), 'w') as f:
        f.write('<resources>\n' + '\n'.join(val + pub) + '\n</resources>\n')
    with open(os.path.join(d, 'AndroidManifest.xml'), 'w') as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    r = subprocess.run(['aapt', 'package', '-f', '-x', '-M', os.path.join(d, 'AndroidManifest.xml'), '-S',
                        os.path.join(d, 'res'), '-F', apk], capture_output=True, text=True)
    if r.returncode:
        sys.exit('aapt (framework extra) failed:\n' + r.stdout + r.stderr)
    with open(os.path.join(d, 'names'), 'w') as f:
        f.write('\n'.join(missing))
    return apk


def merge_manifests(lib_manifests, dest):
    for p, u in (('android', A[1:-1]), ('tools', 'http://schemas.android.com/tools')):
        ET.register_namespace(p, u)
    tree = ET.parse(app_manifest)
    root = tree.getroot()
    app = root.find('application')
    key = lambda e: (e.tag, e.get(A + 'name'))
    perms = {key(e) for e in root if e.tag in ('uses-permission', 'permission')}
    comps = {key(e): e for e in app}
    for path in lib_manifests:
        text = open(path, encoding='utf-8').read().replace('${applicationId}', PKG)
        lib = ET.fromstring(text)
        lib_pkg = lib.get('package')
        for e in lib.iter():
            for k in [k for k in e.attrib if k.startswith('{http://schemas.android.com/tools}')]:
                del e.attrib[k]
            n = e.get(A + 'name')
            if n and n.startswith('.') and e.tag in ('activity', 'service', 'provider', 'receiver'):
                e.set(A + 'name', lib_pkg + n)
        for e in lib:
            if e.tag in ('uses-permission', 'permission') and key(e) not in perms:
                perms.add(key(e))
                root.insert(list(root).index(app), e)
        for e in lib.findall('application/*'):
            if key(e) in comps:
                have = {key(c) for c in comps[key(e)]}
                comps[key(e)].extend(c for c in e if key(c) not in have)
            else:
                comps[key(e)] = e
                app.append(e)
    tree.write(dest, encoding='utf-8', xml_declaration=True)


def read_symbols(path):
    syms = {}
    for line in open(path):
        parts = line.split(' ', 3)
        if len(parts) == 4:
            syms[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return syms


def write_lib_r(gen, app_syms, libs):
    by_pkg = {}
    for pkg, rtxt in libs:
        if pkg != PKG:
            by_pkg.setdefault(pkg, set()).update(read_symbols(rtxt))
    for pkg, names in by_pkg.items():
        types = {}
        for t, n in sorted(names):
            jt, v = app_syms.get((t, n), (None, None))
            if jt is None:   # dropped with the -v30+ folders
                jt, v = ('int[]', '{ }') if t == 'styleable' and '_' not in n else ('int', '0')
            types.setdefault(t, []).append(f'    public static {jt} {n} = {v};\n')
        src = [f'package {pkg};\n\npublic final class R {{\n']
        for t, lines in sorted(types.items()):
            src += [f'  public static final class {t} {{\n'] + lines + ['  }\n']
        src.append('}\n')
        d = os.path.join(gen, *pkg.split('.'))
        os.makedirs(d, exist_ok=True)
        with open(os.path.join(d, 'R.java'), 'w') as f:
            f.writelines(src)


def prepare_libs(lib):
    # the AARs: classes onto the classpath, res rewritten for aapt v1, manifests and R.txt kept
    for aar in aars:
        unpack_classes(aar, classes)
    for aar in test_aars:
        unpack_classes(aar, test_classes)
    shutil.rmtree(lib, ignore_errors=True)
    info = {'libs': [], 'dirs': [], 'manifests': []}
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            if 'AndroidManifest.xml' in names:
                mf = os.path.join(lib, 'manifests', name + '.xml')
                os.makedirs(os.path.dirname(mf), exist_ok=True)
                with open(mf, 'wb') as f:
                    f.write(z.read('AndroidManifest.xml'))
                info['manifests'].append(mf)
                pkg = re.search(r'package="([^"]+)"', open(mf).read()).group(1)
                if 'R.txt' in names:
                    rtxt = os.path.join(lib, 'rtxt', name + '.txt')
                    os.makedirs(os.path.dirname(rtxt), exist_ok=True)
                    with open(rtxt, 'wb') as f:
                        f.write(z.read('R.txt'))
                    info['libs'].append((pkg, rtxt))
            if any(n.startswith('res/') and not n.endswith('/') for n in names):
                macros = {}
                for n in names:
                    if n.startswith('res/values') and n.endswith('.xml'):
                        macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', z.read(n).decode('utf-8')))
                dest = os.path.join(lib, 'res', name)
                copy_lib_res(z, dest, macros)
                info['dirs'].append(dest)
    info['android'] = sorted(android_names(info['dirs']))
    with open(os.path.join(lib, 'info.json'), 'w') as f:
        json.dump(info, f)
    return info


def main():
    lib = os.path.join(work, 'lib')
    lib_st = stamp(aars + test_aars, open(__file__).read())
    marks = [os.path.join(d, '.aar-classes') for d in (classes, test_classes)]
    if all(fresh(p, lib_st) for p in marks + [os.path.join(lib, 'stamp')]):
        info = json.load(open(os.path.join(lib, 'info.json')))
    else:
        info = prepare_libs(lib)
        for p in marks + [os.path.join(lib, 'stamp')]:
            os.makedirs(os.path.dirname(p), exist_ok=True)
            with open(p, 'w') as f:
                f.write(lib_st)
    app_files = [app_manifest] + [os.path.join(r, n) for r, _, names in os.walk(app_res) for n in names]
    st = stamp(app_files, lib_st)
    stamp_file = os.path.join(work, 'stamp')
    cfg = os.path.join(test_classes, 'com/android/tools/test_config.properties')
    if fresh(stamp_file, st) and os.path.exists(cfg) and os.path.exists(os.path.join(classes, *PKG.split('.'), 'R.class')):
        return
    res_dir, gen = os.path.join(work, 'app-res'), os.path.join(work, 'gen')
    for d in (res_dir, gen):
        shutil.rmtree(d, ignore_errors=True)
        os.makedirs(d)
    nav = copy_app_res(res_dir) if os.path.isdir(app_res) else []
    manifest = os.path.join(work, 'AndroidManifest.xml')
    merge_manifests(info['manifests'], manifest)
    apk = os.path.join(work, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '--no-crunch',
           '-M', manifest, '-J', gen, '-I', FW]
    extra = extra_framework(set(info['android']) | android_names([res_dir]), os.path.join(work, 'framework-extra'))
    if extra:
        cmd += ['-I', extra]
    cmd += ['-S', res_dir]
    for d in info['dirs']:
        cmd += ['-S', d]
    cmd += ['--output-text-symbols', work, '-F', apk]
    r = subprocess.run(cmd, capture_output=True, text=True)
    msg = r.stdout + r.stderr
    for n in nav:
        msg = msg.replace(f'{res_dir}/xml/{n}.xml', f'{app_res}/navigation/{n}.xml')
    msg = msg.replace(res_dir, app_res).replace(manifest, app_manifest + ' (merged)')
    if r.returncode:
        sys.exit('aapt failed:\n' + msg)
    app_syms = read_symbols(os.path.join(work, 'R.txt'))
    write_lib_r(gen, app_syms, info['libs'])
    r_java = os.path.join(gen, *PKG.split('.'), 'R.java')
    text = open(r_java).read()
    navs = ''.join(f'        public static final int {n}={app_syms[("xml", n)][1]};\n' for n in nav)
    text = text.rstrip()[:-1] + f'    public static final class navigation {{\n{navs}    }}\n}}\n'
    with open(r_java, 'w') as f:
        f.write(text)
    srcs = [os.path.join(root, n) for root, _, names in os.walk(gen) for n in names if n.endswith('.java')]
    r = subprocess.run(['javac', '-J-XX:TieredStopAtLevel=1', '-J-XX:+UseSerialGC', '-proc:none', '-g:none', '-nowarn',
                        '--release', '17', '-encoding', 'UTF-8', '-d', classes] + srcs, capture_output=True, text=True)
    if r.returncode:
        sys.exit('javac (R classes) failed:\n' + r.stdout + r.stderr)
    os.makedirs(os.path.dirname(cfg), exist_ok=True)
    with open(cfg, 'w') as f:
        f.write(f'android_resource_apk={apk}\nandroid_merged_manifest={manifest}\nandroid_custom_package={PKG}\n')
    with open(stamp_file, 'w') as f:
        f.write(st)


main()
