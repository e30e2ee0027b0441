#!/usr/bin/env python3
"""Build step run by Maven before compiling (see pom.xml).

1. Unpacks the AARs that Maven copied to target/aars: their classes go to target/classes (the
   androidx.test ones to target/test-classes), their resources are made readable by aapt v1.
2. Links src/main/res with the AARs' resources into target/resources.ap_ with aapt, writing the R
   classes of the AAR packages (the app's own R.java is hand-written and pinned by public.xml).
3. Writes the test_config.properties that Robolectric reads.
4. Builds the native library audiomixer2 (src/main/c and its stand-in device in stubs/native).
"""
import os, re, shutil, subprocess, sys, zipfile, glob

ROOT = os.getcwd()
T = os.path.abspath(sys.argv[1]) if len(sys.argv) > 1 else os.path.join(ROOT, 'target')
FRAMEWORK = sys.argv[2] if len(sys.argv) > 2 else '/usr/share/android-framework-res/framework-res.apk'
AARS = os.path.join(T, 'aars')
UNPACKED = os.path.join(T, 'aar')
CLASSES = os.path.join(T, 'classes')
TEST_CLASSES = os.path.join(T, 'test-classes')
GEN = os.path.join(T, 'generated-sources', 'r')
APK = os.path.join(T, 'resources.ap_')
MANIFEST = os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')
APP_PACKAGE = 'com.evdator.videoAssist'


def max_api_folder(name):
    m = re.search(r'-v(\d+)$', name)
    return int(m.group(1)) if m else 0


def sanitize_values(path, macros):
    """Rewrites AAPT2-era syntax that aapt v1 rejects."""
    with open(path, encoding='utf-8') as f:
        text = f.read()
    orig = text
    text = re.sub(r'<macro name="[^"]*">.*?</macro>\s*', '', text, flags=re.S)
    text = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]*)">\s*</id>', r'<item type="id" name="\1"/>', text)
    # format= on android: attributes that are only redeclared
    text = re.sub(r'(<attr [^>]*name="android:[^"]*"[^>]*?)\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'(<attr )format="[^"]*"\s+(name="android:[^"]*")', r'\1\2', text)
    # android:lStar is newer than the framework aapt links against: keep the app attr only
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)
    text = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', '', text)
    text = re.sub(r'<dimen name="([^"]*)">(-?[\d.]+)%</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2%</item>', text)
    text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
    if text != orig:
        with open(path, 'w', encoding='utf-8') as f:
            f.write(text)


def sanitize_res(res):
    for d in os.listdir(res):
        if max_api_folder(d) >= 30:
            shutil.rmtree(os.path.join(res, d))
    macros = {}
    for path in glob.glob(os.path.join(res, 'values*', '*.xml')):
        with open(path, encoding='utf-8') as f:
            for m in re.finditer(r'<macro name="([^"]*)">(.*?)</macro>', f.read(), re.S):
                macros[m.group(1)] = m.group(2).strip()
    for path in glob.glob(os.path.join(res, '*', '*.xml')):
        sanitize_values(path, macros)
    # forward references to ids declared further down a layout
    for path in glob.glob(os.path.join(res, 'layout*', '*.xml')):
        with open(path, encoding='utf-8') as f:
            text = f.read()
        with open(path, 'w', encoding='utf-8') as f:
            f.write(text.replace('"@id/', '"@+id/'))


def unpack_aars():
    shutil.rmtree(UNPACKED, ignore_errors=True)
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(AARS, '*.aar'))):
        name = os.path.basename(aar)[:-4]
        dest = os.path.join(UNPACKED, name)
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        test_only = name.startswith(('monitor-', 'espresso-'))
        out = TEST_CLASSES if test_only else CLASSES
        for jar in [os.path.join(dest, 'classes.jar')] + glob.glob(os.path.join(dest, 'libs', '*.jar')):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(out, [n for n in z.namelist() if not n.startswith('META-INF/')])
        res = os.path.join(dest, 'res')
        if test_only or not os.path.isdir(res) or not os.listdir(res):
            continue
        with open(os.path.join(dest, 'AndroidManifest.xml'), encoding='utf-8') as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
        sanitize_res(res)
        res_dirs.append(res)
    return res_dirs, packages


def link(res_dirs, packages):
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', MANIFEST, '-I', FRAMEWORK, '-J', GEN, '-F', APK,
           '--custom-package', APP_PACKAGE + '.aapt', '-S', os.path.join(ROOT, 'src', 'main', 'res')]
    for r in res_dirs:
        cmd += ['-S', r]
    assets = os.path.join(ROOT, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['--extra-packages', ':'.join(sorted(set(packages)))]
    subprocess.run(cmd, check=True)
    # androidx.core reads R.styleable.ColorStateListItem_android_lStar on newer SDKs; the framework
    # that aapt links against lacks android:lStar, so that index points at the compat attr lStar.
    for path in glob.glob(os.path.join(GEN, '**', 'R.java'), recursive=True):
        with open(path, encoding='utf-8') as f:
            text = f.read()
        m = re.search(r'public static (final )?int ColorStateListItem_lStar=(\d+);', text)
        if m and 'ColorStateListItem_android_lStar' not in text:
            text = text.replace(m.group(0), m.group(0) +
                                '\n        public static %sint ColorStateListItem_android_lStar=%s;'
                                % (m.group(1) or '', m.group(2)))
            with open(path, 'w', encoding='utf-8') as f:
                f.write(text)


def test_config():
    d = os.path.join(TEST_CLASSES, 'com', 'android', 'tools')
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (MANIFEST, APK, APP_PACKAGE))


def native():
    sources = glob.glob(os.path.join(ROOT, 'src', 'main', 'c', '*.c')) + \
        glob.glob(os.path.join(ROOT, 'stubs', 'native', '*.c'))
    if not sources:
        return
    java_home = os.path.dirname(os.path.dirname(os.path.realpath(shutil.which('javac'))))
    out = os.path.join(T, 'native')
    os.makedirs(out, exist_ok=True)
    subprocess.run(['gcc', '-O2', '-shared', '-fPIC', '-Wall',
                    '-I', os.path.join(java_home, 'include'),
                    '-I', os.path.join(java_home, 'include', 'linux'),
                    '-I', os.path.join(ROOT, 'src', 'main', 'c'),
                    '-I', os.path.join(ROOT, 'stubs', 'native'),
                    '-o', os.path.join(out, 'libaudiomixer2.so')] + sources + ['-lpthread', '-lm'],
                   check=True)


if __name__ == '__main__':
    os.makedirs(CLASSES, exist_ok=True)
    os.makedirs(TEST_CLASSES, exist_ok=True)
    link(*unpack_aars())
    test_config()
    native()
