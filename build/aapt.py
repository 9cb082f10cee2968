"""Links the app's resources with Debian's aapt (version 1), for the Maven build.

Unpacks each AAR that Maven copied into TARGET/aars, rewrites the aapt2-only forms in their
resources, runs one `aapt package` over the app's and the AARs' resources, and writes the R classes
of the libraries (the app's own R.java is committed), the resource apk and the config that
Robolectric reads. The AARs' classes go to TARGET/classes (test AARs to TARGET/test-classes).
Usage: python3 build/aapt.py TARGET
"""
import glob, os, re, shutil, subprocess, sys, zipfile

target = os.path.abspath(sys.argv[1])
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
work = os.path.join(target, "aars", "unpacked")
gen = os.path.join(target, "generated-sources", "r")
shutil.rmtree(work, ignore_errors=True)
shutil.rmtree(gen, ignore_errors=True)


def fix_values(text):
    text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
    text = re.sub(r"<macro\b.*?(/>|</macro>)", "", text, flags=re.S)

    def styleable(m):
        seen, out = set(), []
        for attr in re.split(r"(?=<attr\b)", m.group(0)):
            name = re.match(r'<attr\b[^>]*name="([^"]+)"', attr)
            if name and name.group(1) in seen:
                attr = re.sub(r"<attr\b[^>]*?/>", "", attr, count=1)
            elif name:
                seen.add(name.group(1))
                if name.group(1).startswith("android:"):
                    attr = re.sub(r'\sformat="[^"]*"', "", attr, count=1)
            out.append(attr)
        return "".join(out)

    return re.sub(r"<declare-styleable\b.*?</declare-styleable>", styleable, text, flags=re.S)


res_dirs, packages = [], []
for scope, classes in (("main", "classes"), ("test", "test-classes")):
    for aar in sorted(glob.glob(os.path.join(target, "aars", scope, "*.aar"))):
        out = os.path.join(work, os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        jar = os.path.join(out, "classes.jar")
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(os.path.join(target, classes))
        res = os.path.join(out, "res")
        if scope == "main" and os.path.isdir(res) and os.listdir(res):
            for path in glob.glob(os.path.join(res, "*", "*.xml")):
                with open(path, encoding="utf-8") as f:
                    text = f.read()
                folder = os.path.basename(os.path.dirname(path))
                text = fix_values(text) if folder.startswith("values") else text.replace('"@id/', '"@+id/')
                with open(path, "w", encoding="utf-8") as f:
                    f.write(text)
            res_dirs.append(res)
            manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

os.makedirs(gen)
apk = os.path.join(target, "resources.ap_")
manifest = os.path.join(root, "src", "main", "AndroidManifest.xml")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
       "-I", os.path.join(target, "aars", "framework.jar"), "-S", os.path.join(root, "src", "main", "res")]
for res in res_dirs:
    cmd += ["-S", res]
cmd += ["--extra-packages", ":".join(sorted(set(packages))), "-J", gen, "-F", apk]
subprocess.run(cmd, check=True)
os.remove(os.path.join(gen, "com", "mivonix", "sanciguo", "R.java"))

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write(f"android_resource_apk={apk}\nandroid_merged_manifest={manifest}\n"
            "android_custom_package=com.mivonix.sanciguo\n")
