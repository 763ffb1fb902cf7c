#!/usr/bin/env python3
"""Build step run by Maven (generate-resources): unpacks the support AARs' classes, pins every resource that
src/main/res defines to the id the hand-written R.java gives it, and packages the resources with aapt."""
import glob, os, re, subprocess, sys, zipfile

target = sys.argv[1]
top = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
res = os.path.join(top, "src/main/res")


def unpack(aars, into):
    os.makedirs(into, exist_ok=True)
    for aar in glob.glob(os.path.join(aars, "*.aar")):
        with zipfile.ZipFile(aar) as z:
            for name in z.namelist():
                if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                    path = os.path.join(target, "aar-jars", os.path.basename(aar) + "-" + name.replace("/", "_"))
                    os.makedirs(os.path.dirname(path), exist_ok=True)
                    with open(path, "wb") as f:
                        f.write(z.read(name))
                    with zipfile.ZipFile(path) as jar:
                        for entry in jar.namelist():
                            if entry.endswith(".class"):
                                jar.extract(entry, into)


unpack(os.path.join(target, "aars/main"), os.path.join(target, "classes"))
unpack(os.path.join(target, "aars/test"), os.path.join(target, "test-classes"))

# ids of the hand-written R.java
ids, kind = {}, None
for line in open(os.path.join(top, "src/main/java/com/jalrarex/master/R.java"), encoding="utf-8"):
    m = re.search(r"static final class (\w+)", line)
    if m:
        kind = m.group(1)
    m = re.search(r"static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;", line)
    if m and kind != "styleable":
        ids[(kind, m.group(1))] = int(m.group(2), 0)

# resources that res/ defines: (type, R field name) -> name in the resource files
defined = {}
VALUE_TYPES = {"string": "string", "color": "color", "dimen": "dimen", "style": "style", "attr": "attr",
               "string-array": "array", "integer-array": "array", "array": "array", "bool": "bool",
               "integer": "integer", "drawable": "drawable", "plurals": "plurals"}
for d in glob.glob(os.path.join(res, "*")):
    base = os.path.basename(d).split("-")[0]
    for f in glob.glob(os.path.join(d, "*")):
        if base == "values":
            text = open(f, encoding="utf-8").read()
            for tag, name in re.findall(r"<([\w-]+)\s[^>]*?name=\"([^\"]+)\"", text):
                if tag == "item":
                    continue
                if tag in VALUE_TYPES:
                    defined[(VALUE_TYPES[tag], name.replace(".", "_"))] = name
            for typ, name in re.findall(r"<item\s+type=\"(\w+)\"\s+name=\"([^\"]+)\"", text):
                defined[(typ, name)] = name
        else:
            name = os.path.basename(f).split(".")[0]
            defined[(base, name)] = name

gen = os.path.join(target, "generated-res/values")
os.makedirs(gen, exist_ok=True)
with open(os.path.join(gen, "ids.xml"), "w", encoding="utf-8") as f:
    f.write("<resources>\n")
    for (k, name) in sorted(ids):
        if k == "id" and ("id", name) not in defined:
            f.write('  <item type="id" name="%s"/>\n' % name)
            defined[("id", name)] = name
    f.write("</resources>\n")
with open(os.path.join(gen, "public.xml"), "w", encoding="utf-8") as f:
    f.write("<resources>\n")
    for (k, name), value in sorted(ids.items(), key=lambda e: e[1]):
        if (k, name) in defined:
            f.write('  <public type="%s" name="%s" id="0x%08x"/>\n' % (k, defined[(k, name)], value))
    f.write("</resources>\n")

out = os.path.join(target, "aapt-r")
os.makedirs(out, exist_ok=True)
cmd = ["aapt", "package", "-f", "--auto-add-overlay", "-M", os.path.join(top, "src/main/AndroidManifest.xml"),
       "-S", os.path.dirname(gen), "-S", res, "-I", "/usr/share/android-framework-res/framework-res.apk",
       "-F", os.path.join(target, "master.ap_"), "-J", out]
if os.path.isdir(os.path.join(top, "src/main/assets")):
    cmd[2:2] = ["-A", os.path.join(top, "src/main/assets")]
sys.exit(subprocess.call(cmd))
