"""Android resources and AAR class path for a plain Maven build, with Debian's aapt (v1) instead of AGP.
usage: python3 build-res.py SRC_MAIN TARGETDIR      (run by exec-maven-plugin at generate-sources)
Input: TARGETDIR/aar-files/{main,test}/*.aar, copied there by maven-dependency-plugin.
 1. classes.jar + libs/*.jar of each AAR -> unpacked into TARGETDIR/aar-classes/{main,test}
 2. res/ of each AAR -> TARGETDIR/aar-res/<aar>/ with three rewrites that aapt v1 needs
 3. manifest: SRC_MAIN/AndroidManifest.xml plus the <activity> entries of test AARs (ui-test-manifest)
 4. aapt package: SRC_MAIN/res first, AAR res as overlays -> TARGETDIR/app-res.apk and
    TARGETDIR/generated-sources/r/<app package>/R.java (holds every merged id)
 5. R.java of each AAR package, from its R.txt, with the ids of the merged table; the app's own R.java in
    SRC_MAIN/java is checked against the table and replaces aapt's
 6. TARGETDIR/test-classes/com/android/tools/test_config.properties (Robolectric reads the APK)
Needs: python3, aapt and android-framework-res (Debian packages)."""
import collections, io, os, re, shutil, subprocess, sys, zipfile

base, tgt = sys.argv[1], sys.argv[2]
FW = os.environ.get('FRAMEWORK_RES', '/usr/share/android-framework-res/framework-res.apk')
MANIFEST = os.path.join(base, 'AndroidManifest.xml')
APP_RES = os.path.join(base, 'res')
GEN = os.path.join(tgt, 'generated-sources/r')
for d in ('aar-classes', 'aar-res', GEN):
    shutil.rmtree(os.path.join(tgt, d), ignore_errors=True)
os.makedirs(GEN)

# 1. unpack the AARs (test/ holds main's AARs too: skip those)
aars = []                                # (name, scope, zipfile)
for scope in ('main', 'test'):
    src = os.path.join(tgt, 'aar-files', scope)
    out = os.path.join(tgt, 'aar-classes', scope)
    os.makedirs(out)
    for f in sorted(os.listdir(src)) if os.path.isdir(src) else []:
        if scope == 'test' and os.path.exists(os.path.join(tgt, 'aar-files/main', f)):
            continue
        z = zipfile.ZipFile(os.path.join(src, f))
        aars.append((f[:-4], scope, z))
        for n in z.namelist():
            if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                jar = zipfile.ZipFile(io.BytesIO(z.read(n)))
                jar.extractall(out)
                # the tests run on Java 17: class files built for a newer JVM (backdrop: 21) get version 61
                for c in jar.namelist():
                    if c.endswith('.class') and jar.open(c).read(8)[6:8] > b'\x00\x3d':
                        with open(os.path.join(out, c), 'r+b') as h:
                            h.seek(6)
                            h.write(b'\x00\x3d')

# 2. AAR res made acceptable to aapt v1 (its framework-res is API 29)
fw_attrs_file = os.path.join(tgt, 'fw-attrs.txt')
if not os.path.exists(fw_attrs_file):
    dump = subprocess.run(['aapt', 'dump', 'resources', FW], capture_output=True, text=True, check=True).stdout
    open(fw_attrs_file, 'w').write('\n'.join(sorted(set(re.findall(r'spec resource 0x\w+ android:attr/(\w+)', dump)))))
fw_attrs = set(open(fw_attrs_file).read().split())
known = lambda m: m.group(0) if m.group(1) in fw_attrs else ''


def fix_xml(path, values):
    s = open(path, encoding='utf-8').read()
    if values:
        t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)    # <id> shorthand
        t = re.sub(r'\s+format="(enum|flags)"', '', t)                                # implied by the children
        t = re.sub(r'<attr name="android:(\w+)"\s*/>', known, t)                      # framework attrs newer
        t = re.sub(r'<item name="android:(\w+)">[^<]*</item>', known, t)              # than API 29 (lStar)
    else:
        t = re.sub(r'\s+android:(\w+)="[^"]*"', known, s)
    if t != s:
        open(path, 'w', encoding='utf-8').write(t)


res_dirs, rtxt, test_activities = [APP_RES] if os.path.isdir(APP_RES) else [], collections.defaultdict(list), []
for name, scope, z in aars:
    names = z.namelist()
    if 'AndroidManifest.xml' not in names:
        continue
    mf = z.read('AndroidManifest.xml').decode('utf-8')
    pkg = re.search(r'package="([^"]+)"', mf).group(1)
    if scope == 'test':
        test_activities += re.findall(r'<activity\b[^>]*?/>', mf, re.S)
    if 'R.txt' in names and z.read('R.txt').strip():
        rtxt[pkg].append(z.read('R.txt').decode('utf-8'))
    files = [n for n in names if n.startswith('res/') and not n.endswith('/')]
    if files:
        d = os.path.join(tgt, 'aar-res', name)
        for n in files:
            z.extract(n, d)
            if n.endswith('.xml'):
                fix_xml(os.path.join(d, n), n.split('/')[1].startswith('values'))
        res_dirs.append(os.path.join(d, 'res'))

# 3. manifest for aapt (and Robolectric): the app's, plus test activities such as ui-test-manifest's ComponentActivity
mf = open(MANIFEST, encoding='utf-8').read()
app_pkg = re.search(r'package="([^"]+)"', mf).group(1)
merged = os.path.join(tgt, 'AndroidManifest.xml')
open(merged, 'w', encoding='utf-8').write(mf.replace('</application>', '\n'.join(test_activities) + '\n</application>'))

# 4. aapt: the first -S wins, so the app's res come first
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', merged, '-I', FW,
       '-J', GEN, '-F', os.path.join(tgt, 'app-res.apk')]
for d in res_dirs:
    cmd += ['-S', d]
subprocess.run(cmd, check=True)

# 5. R classes of the AAR packages (non-namespaced, like AGP): names from R.txt, ids from the merged table
table = collections.defaultdict(dict)
cur = None
for line in open(os.path.join(GEN, *app_pkg.split('.'), 'R.java')):
    m = re.match(r'\s*public static final class (\w+)', line)
    if m:
        cur = m.group(1)
    m = re.match(r'\s*public static final int (\w+)=(0x[0-9a-fA-F]+);', line)
    if m and cur != 'styleable':
        table[cur][m.group(1)] = int(m.group(2), 16)
unmapped = []
for pkg, texts in rtxt.items():
    if pkg == app_pkg:
        continue
    plain, arrays, index = collections.defaultdict(dict), {}, {}
    for text in texts:
        for line in text.splitlines():
            p = line.split(None, 3)
            if len(p) < 4:
                continue
            typ, kind, name, val = p[0], p[1], p[2], p[3].strip()
            if kind != 'styleable':
                plain[kind][name] = int(val, 16)
            elif typ == 'int[]':
                arrays[name] = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', val)]
            else:
                index[name] = int(val)
    out = ['package %s;' % pkg, '', 'public final class R {']
    for kind, items in sorted(plain.items()):
        out.append('  public static final class %s {' % kind)
        for name, v in sorted(items.items()):
            nv = table[kind].get(name)
            if nv is None:
                unmapped.append('%s.R.%s.%s' % (pkg, kind, name)); nv = v
            out.append('    public static final int %s = 0x%08x;' % (name, nv))
        out.append('  }')
    out.append('  public static final class styleable {')
    for sname, ids in sorted(arrays.items()):
        children = []
        for field, i in index.items():
            if not field.startswith(sname + '_') or i >= len(ids):
                continue
            if any(o != sname and o.startswith(sname + '_') and field.startswith(o + '_') for o in arrays):
                continue                                      # belongs to a longer styleable name
            attr, old = field[len(sname) + 1:], ids[i]
            if attr.startswith('android_') and old >> 24 == 0x01:
                new = old                                     # framework attr: fixed public id
            else:
                new = table['attr'].get(attr)
                if new is None:
                    unmapped.append('%s.R.styleable.%s' % (pkg, field)); new = old
            children.append((new, field))
        children.sort()                                       # aapt sorts styleable arrays by attr id
        out.append('    public static final int[] %s = { %s };' % (sname, ', '.join('0x%08x' % c[0] for c in children)))
        out += ['    public static final int %s = %d;' % (field, n) for n, (_, field) in enumerate(children)]
    out += ['  }', '}']
    d = os.path.join(GEN, *pkg.split('.'))
    os.makedirs(d, exist_ok=True)
    open(os.path.join(d, 'R.java'), 'w').write('\n'.join(out) + '\n')
open(os.path.join(tgt, 'r-unmapped.txt'), 'w').write('\n'.join(unmapped) + '\n')

# 5b. the app's own R.java in the sources is its R class: each id it names must be the one the table gives
#     (res/values/public.xml pins them); aapt's copy then gives way to it
own_r = os.path.join(base, 'java', *app_pkg.split('.'), 'R.java')
if os.path.exists(own_r):
    cur = None
    for line in open(own_r, encoding='utf-8'):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            cur = m.group(1)
        m = re.match(r'\s*public static int (\w+) = (0x[0-9a-fA-F]+);', line)
        if m and table[cur].get(m.group(1)) != int(m.group(2), 16):
            sys.exit('build-res: R.java gives R.%s.%s = %s, the resource table %s (add it to res/ and public.xml)'
                     % (cur, m.group(1), m.group(2), hex(table[cur].get(m.group(1), 0))))
    os.remove(os.path.join(GEN, *app_pkg.split('.'), 'R.java'))

# 6. Robolectric: the compiled APK carries the manifest and the resource table
cfg = os.path.join(tgt, 'test-classes/com/android/tools')
os.makedirs(cfg, exist_ok=True)
open(os.path.join(cfg, 'test_config.properties'), 'w').write(
    'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
    % (merged, os.path.join(tgt, 'app-res.apk'), app_pkg))
print('build-res: %d AARs, %d res dirs linked, %d R classes, %d ids not in the table (see r-unmapped.txt)'
      % (len(aars), len(res_dirs) - os.path.isdir(APP_RES), len(rtxt), len(unmapped)))
