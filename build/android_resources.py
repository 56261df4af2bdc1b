#!/usr/bin/env python3
"""Build step (generate-sources): unpacks the AARs that Maven copied to target/aars, puts their classes
on the class path (target/classes), rewrites copies of their res/ so that Debian's aapt (API 29) takes
them, runs aapt for the app's and every library's R classes and the resource apk, and writes the
config that Robolectric reads."""
import glob, os, re, shutil, subprocess, sys, zipfile

TOP = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(TOP, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(TOP, "src/main/AndroidManifest.xml")
PACKAGE = "no.evvitix.apps.trumf"


def framework_resources():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"spec resource 0x\w+ android:(\w+/[\w.]+):", out))


def unpack_classes(aar, classes):
    for inner in ["classes.jar"] + [n for n in aar.namelist() if n.startswith("libs/") and n.endswith(".jar")]:
        if inner not in aar.namelist():
            continue
        path = os.path.join(TARGET, "aar-jars", os.path.basename(aar.filename) + "-" + inner.replace("/", "_"))
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(aar.read(inner))
        with zipfile.ZipFile(path) as jar:
            for name in jar.namelist():
                if name.endswith("/"):
                    continue
                if name.startswith("META-INF/") and not (name.endswith(".kotlin_module") or name.startswith("META-INF/services/")):
                    continue
                dest = os.path.join(classes, name)
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                with open(dest, "wb") as f:
                    f.write(jar.read(name))


def api_level(folder):
    m = re.search(r"-v(\d+)$", folder)
    return int(m.group(1)) if m else 0


def fix_values(text, framework, macros):
    text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<id name=\"([^\"]+)\">\s*</id>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<macro name=\"[^\"]+\">.*?</macro>", "", text, flags=re.S)
    text = re.sub(r"<dimen name=\"([^\"]+)\">([-\d.]+%)</dimen>", r'<item type="dimen" format="fraction" name="\1">\2</item>', text)

    def attr(m):
        attrs = m.group(1)
        name = re.search(r'name="([^"]+)"', attrs).group(1)
        if name.startswith("android:"):
            rest = re.sub(r'\s*(format|name)="[^"]*"', "", attrs)
            if ("attr/" + name[8:]) not in framework:
                fmt = re.search(r'format="[^"]*"', attrs)
                return '<attr name="android_%s" %s%s' % (name[8:], fmt.group(0) if fmt else 'format="float|reference"', rest)
            return '<attr name="%s"%s' % (name, rest)
        return m.group(0)
    text = re.sub(r"<attr\s([^>]*>)", attr, text)

    def item(m):
        whole, name, body = m.group(0), m.group(1), m.group(2) or ""
        if name.startswith("android:") and ("attr/" + name[8:]) not in framework:
            return ""
        for kind, ref in re.findall(r"[@?]android:(?:(\w+)/)?([\w.]+)", body):
            if ("%s/%s" % (kind or "attr", ref)) not in framework:
                return ""
        return whole
    text = re.sub(r"<item name=\"([^\"]+)\"\s*(?:/>|>(.*?)</item>)", item, text, flags=re.S)

    def plain(m):
        for kind, ref in re.findall(r"[@?]android:(?:(\w+)/)?([\w.]+)", m.group(0)):
            if ("%s/%s" % (kind or "attr", ref)) not in framework:
                return ""
        return m.group(0)
    text = re.sub(r"<(color|dimen|drawable|integer|bool|string)\s+name=\"[^\"]+\"[^>]*>[^<]*</\1>", plain, text)
    return text


def fix_xml(text, framework):
    text = re.sub(r"=\"@id/", "=\"@+id/", text)

    def attribute(m):
        name, value = m.group(1), m.group(2)
        if ("attr/" + name) not in framework:
            return ""
        for kind, ref in re.findall(r"[@?]android:(?:(\w+)/)?([\w.]+)", value):
            if ("%s/%s" % (kind or "attr", ref)) not in framework:
                return ""
        return m.group(0)
    text = re.sub(r"\s+android:(\w+)=\"([^\"]*)\"", attribute, text)

    def value_ref(m):
        kind, ref = m.group(1) or "attr", m.group(2)
        return m.group(0) if ("%s/%s" % (kind, ref)) in framework else '"@null"'
    return re.sub(r"\"[@?]android:(?:(\w+)/)?([\w.]+)\"", value_ref, text)


def rewrite_res(aar, dest, framework):
    names = [n for n in aar.namelist() if n.startswith("res/") and not n.endswith("/")]
    macros = {}
    for n in names:
        if n.endswith(".xml") and "/values" in n:
            for name, value in re.findall(r"<macro name=\"([^\"]+)\">(.*?)</macro>", aar.read(n).decode("utf-8")):
                macros[name] = value.strip()
    for n in names:
        folder = n.split("/")[1]
        if api_level(folder) >= 30:
            continue
        data = aar.read(n)
        if n.endswith(".xml"):
            text = data.decode("utf-8")
            for name, value in macros.items():
                text = text.replace('"@macro/%s"' % name, '"%s"' % value).replace(">@macro/%s<" % name, ">%s<" % value)
            text = fix_values(text, framework, macros) if folder.startswith("values") else fix_xml(text, framework)
            data = text.encode("utf-8")
        path = os.path.join(dest, n[4:])
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(data)


def main():
    classes = os.path.join(TARGET, "classes")
    rdir = os.path.join(TARGET, "generated-sources", "r")
    resroot = os.path.join(TARGET, "aar-res")
    for d in (rdir, resroot):
        shutil.rmtree(d, ignore_errors=True)
        os.makedirs(d)
    os.makedirs(classes, exist_ok=True)
    framework = framework_resources()
    res_dirs, packages = [], []
    for path in sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar"))):
        with zipfile.ZipFile(path) as aar:
            unpack_classes(aar, classes)
            manifest = aar.read("AndroidManifest.xml").decode("utf-8") if "AndroidManifest.xml" in aar.namelist() else ""
            m = re.search(r"package=\"([^\"]+)\"", manifest)
            if m and m.group(1) not in packages and m.group(1) != PACKAGE:
                packages.append(m.group(1))
            if any(n.startswith("res/") and not n.endswith("/") for n in aar.namelist()):
                dest = os.path.join(resroot, os.path.basename(path)[:-4])
                rewrite_res(aar, dest, framework)
                res_dirs.append(dest)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch", "-M", MANIFEST,
           "-S", os.path.join(TOP, "src/main/res")]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-I", FRAMEWORK, "--extra-packages", ":".join(packages), "-J", rdir,
            "-F", os.path.join(TARGET, "resources.ap_")]
    if os.path.isdir(os.path.join(TOP, "src/main/assets")):
        cmd += ["-A", os.path.join(TOP, "src/main/assets")]
    result = subprocess.run(cmd)
    if result.returncode != 0:
        sys.exit(result.returncode)
    config = os.path.join(classes, "com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (MANIFEST, os.path.join(TARGET, "resources.ap_"), PACKAGE))


if __name__ == "__main__":
    main()
