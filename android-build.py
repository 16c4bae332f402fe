#!/usr/bin/env python3
"""The Android build steps that Maven has no plugin for; exec-maven-plugin runs it at generate-sources.

Unpacks the AARs that maven-dependency-plugin copied into target/aar (classes onto the class path,
res for aapt), links the app's and the libraries' resources with Debian's aapt v1 into the resource
apk that Robolectric reads, writes each library's R class with the linked ids, and writes
Robolectric's test_config.properties. net.mirerel.tracker.R and androidx.fragment.R are given
sources and are not written here.
"""
import glob
import os
import re
import shutil
import subprocess
import zipfile

TARGET = os.path.abspath('target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
GIVEN_R = {'net.mirerel.tracker', 'androidx.fragment'}
# android:attr/lStar (API 31) is read by core's ColorStateListItem; framework-res.apk is API 29.
LSTAR = 0x647


def unpack():
    libs = []
    for scope, classes in (('main', 'classes'), ('test', 'test-classes')):
        for aar in sorted(glob.glob(f'{TARGET}/aar/{scope}/*.aar')):
            out = f'{TARGET}/aar/x/{os.path.basename(aar)[:-4]}'
            shutil.rmtree(out, ignore_errors=True)
            zipfile.ZipFile(aar).extractall(out)
            for jar in glob.glob(f'{out}/classes.jar') + glob.glob(f'{out}/libs/*.jar'):
                zipfile.ZipFile(jar).extractall(f'{TARGET}/{classes}')
            if os.path.isdir(f'{out}/res'):
                fix_res(f'{out}/res')
            libs.append(out)
    return libs


def fix_res(res):
    """Rewrites what aapt v1 (Android 10) cannot read in a library's res."""
    for d in os.listdir(res):
        # API 31+ folders name framework resources that API 29 lacks; they only apply on API 31+.
        if any(int(v) >= 31 for v in re.findall(r'-v(\d+)', d)):
            shutil.rmtree(f'{res}/{d}')
    files = glob.glob(f'{res}/*/*.xml')
    macros = {}
    for f in files:
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
            macros[name] = value
    for f in files:
        text = original = open(f, encoding='utf-8').read()
        text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
        text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
        text = re.sub(r'<id name=', '<item type="id" name=', text)
        text = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', text)
        text = re.sub(r'<dimen (name="[^"]+">[\d.]+%)</dimen>', r'<item type="dimen" format="fraction" \1</item>', text)
        if not os.path.basename(os.path.dirname(f)).startswith('values'):
            text = text.replace('"@id/', '"@+id/')  # forward references within a layout
        if text != original:
            open(f, 'w', encoding='utf-8').write(text)


def framework_extra():
    """A small include that gives android:attr/lStar its real id, passed after framework-res.apk."""
    d = f'{TARGET}/aapt/android'
    os.makedirs(f'{d}/res/values', exist_ok=True)
    open(f'{d}/AndroidManifest.xml', 'w').write('<manifest package="android"/>\n')
    pads = ''.join(f'<attr name="pad{i}" format="integer"/>' for i in range(LSTAR))
    open(f'{d}/res/values/attrs.xml', 'w').write(
        f'<resources>{pads}<attr name="lStar" format="float"/>'
        f'<public type="attr" name="lStar" id="0x0101{LSTAR:04x}"/></resources>\n')
    subprocess.run(['aapt', 'package', '-f', '-x', '-M', f'{d}/AndroidManifest.xml', '-S', f'{d}/res',
                    '-F', f'{d}/android.apk'], check=True)
    return f'{d}/android.apk'


def link(libs):
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res']
    for lib in libs:
        if os.path.isdir(f'{lib}/res'):
            cmd += ['-S', f'{lib}/res']
    cmd += ['-I', FRAMEWORK, '-I', framework_extra(), '-F', f'{TARGET}/tracker.ap_',
            '-J', f'{TARGET}/aapt', '--output-text-symbols', f'{TARGET}/aapt']
    subprocess.run(cmd, check=True)


def write_r(libs):
    linked = {}
    for line in open(f'{TARGET}/aapt/R.txt'):
        kind, typ, name, value = line.rstrip('\n').split(' ', 3)
        linked[typ, name] = kind, value
    packages = {}
    for lib in libs:
        package = re.search(r'package="([^"]+)"', open(f'{lib}/AndroidManifest.xml').read()).group(1)
        if package in GIVEN_R or not os.path.exists(f'{lib}/R.txt'):
            continue
        symbols = packages.setdefault(package, {})
        for line in open(f'{lib}/R.txt'):
            typ, name = line.split(' ', 3)[1:3]
            if (typ, name) in linked:
                symbols.setdefault(typ, {})[name] = linked[typ, name]
    out = f'{TARGET}/generated-sources/r'
    shutil.rmtree(out, ignore_errors=True)
    for package, symbols in packages.items():
        java = [f'package {package};', '', 'public final class R {']
        for typ in sorted(symbols):
            java.append(f'  public static final class {typ} {{')
            java += [f'    public static {kind} {name} = {value};' for name, (kind, value) in sorted(symbols[typ].items())]
            java.append('  }')
        java.append('}')
        os.makedirs(f'{out}/{package.replace(".", "/")}', exist_ok=True)
        open(f'{out}/{package.replace(".", "/")}/R.java', 'w').write('\n'.join(java) + '\n')


def write_test_config():
    d = f'{TARGET}/test-classes/com/android/tools'
    os.makedirs(d, exist_ok=True)
    os.makedirs(f'{TARGET}/assets', exist_ok=True)
    open(f'{d}/test_config.properties', 'w').write(
        f'android_resource_apk={TARGET}/tracker.ap_\n'
        f'android_merged_manifest={os.path.abspath("src/main/AndroidManifest.xml")}\n'
        f'android_merged_assets={TARGET}/assets\n'
        'android_custom_package=net.mirerel.tracker\n')


if __name__ == '__main__':
    libraries = unpack()
    link(libraries)
    write_r(libraries)
    write_test_config()
