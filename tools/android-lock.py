#!/usr/bin/env python3
"""Flatten the dependency graph of Android libraries (.aar from Maven Central/Google) into
plain Maven <dependency> entries, written between the markers
    <!-- android-lock:begin -->  ...  <!-- android-lock:end -->
of pom.xml.  Run it by hand when android-deps.txt changes and commit the pom; the build
itself (mvn test) needs no Python.

Why: Google/AndroidX/React Native poms are written by Gradle for Gradle.  Plain Maven
trips over them in three ways, fixed here:
  1. an .aar dependency listed without <type>aar</type> (Maven asks for a .jar that is not
     there): the real packaging is read from the dependency's own pom / .module file;
  2. exact ranges such as [2.6.1,2.6.1] that Gradle aligns and Maven calls a conflict:
     every groupId:artifactId is pinned to the highest version asked for (Gradle's rule);
  3. Gradle-module-metadata redirects: Kotlin-multiplatform roots whose jar is empty
     (androidx.annotation:annotation -> annotation-jvm) and variant-only artifacts
     (react-android -> react-android-<v>-release.aar): read from the .module file.
Every locked entry gets <exclusions>*:*</exclusions>: the lock is the whole closure.

usage: python3 tools/android-lock.py [pom.xml] [android-deps.txt]
android-deps.txt: one groupId:artifactId:version a line, '#' comments;
  `force groupId:artifactId:version` pins a transitive one (e.g. to a version the registry serves).
Only `mvn` (Maven Central as configured) is used for downloads.
"""
import json, os, re, shutil, subprocess, sys, tempfile
from pathlib import Path

DEP_PLUGIN = "org.apache.maven.plugins:maven-dependency-plugin:3.8.1"
M2 = Path(os.environ.get("M2_REPO", Path.home() / ".m2" / "repository"))
SCOPES = "compile|runtime|provided|test|system"
NODE = re.compile(r"([A-Za-z0-9_.\-]+):([A-Za-z0-9_.\-]+):([A-Za-z0-9_\-]+):(?:([A-Za-z0-9_.\-]+):)?"
                  r"([A-Za-z0-9_.\-]+):(" + SCOPES + r")")


def vkey(v):
    out = []
    for t in re.split(r"[.\-]", v):
        if t.isdigit():
            out.append((2, int(t), ""))
        else:
            m = re.match(r"([a-zA-Z]+)(\d*)", t)
            q = (m.group(1).lower() if m else t.lower())
            rank = {"alpha": 0, "a": 0, "beta": 1, "b": 1, "milestone": 2, "m": 2, "rc": 3, "cr": 3,
                    "snapshot": 4, "final": 5, "ga": 5, "release": 5}.get(q, 1)
            out.append((1 if rank < 5 else 2, rank, int(m.group(2)) if m and m.group(2) else 0))
    return out


def vmax(vs):
    return max(vs, key=vkey)


def mvn(args, cwd):
    p = subprocess.run(["mvn", "-B", "-q"] + args, cwd=cwd, capture_output=True, text=True)
    return p.returncode, p.stdout + p.stderr


def dep_xml(g, a, v, typ="jar", cls=None, excl_all=False, indent="    "):
    s = f"{indent}<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
    if typ != "jar":
        s += f"<type>{typ}</type>"
    if cls:
        s += f"<classifier>{cls}</classifier>"
    if excl_all:
        s += "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>"
    return s + "</dependency>"


def probe_pom(deps, pins, excl_all=False):
    d = "\n".join(dep_xml(*x, excl_all=excl_all) for x in deps)
    m = "\n".join(dep_xml(g, a, v, t) for (g, a), v in sorted(pins.items()) for t in ("jar", "aar"))
    return f"""<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
  <groupId>lock</groupId><artifactId>probe</artifactId><version>1</version>
  <dependencyManagement><dependencies>
{m}
  </dependencies></dependencyManagement>
  <dependencies>
{d}
  </dependencies>
</project>
"""


def pom_path(g, a, v):
    return M2 / g.replace(".", "/") / a / v / f"{a}-{v}.pom"


def packaging(g, a, v):
    p = pom_path(g, a, v)
    if not p.exists():
        return "jar", False
    s = p.read_text(errors="replace")
    m = re.search(r"<packaging>\s*([^<\s]+)\s*</packaging>", s)
    return (m.group(1) if m else "jar"), ("published-with-gradle-metadata" in s)


def pick_variant(mod):
    """The Android/JVM runtime variant of a Gradle .module file."""
    best, score = None, -1
    for var in mod.get("variants", []):
        at = var.get("attributes", {})
        if at.get("org.gradle.usage") not in ("java-runtime", "java-api"):
            continue
        if at.get("org.gradle.category", "library") != "library":
            continue
        plat = at.get("org.jetbrains.kotlin.platform.type")
        if plat not in (None, "androidJvm", "jvm"):
            continue
        bt = at.get("com.android.build.api.attributes.BuildTypeAttr")
        if bt not in (None, "release"):
            continue
        s = (4 if at.get("org.gradle.usage") == "java-runtime" else 0) + \
            (2 if plat == "androidJvm" else 1 if plat == "jvm" else 0) + (1 if bt == "release" else 0)
        if s > score:
            best, score = var, s
    return best


def main():
    pom = Path(sys.argv[1] if len(sys.argv) > 1 else "pom.xml").resolve()
    lst = Path(sys.argv[2] if len(sys.argv) > 2 else pom.parent / "android-deps.txt")
    roots, force = [], {}
    for line in lst.read_text().splitlines():
        line = line.split("#")[0].strip()
        if line.startswith("force "):
            g, a, v = line.split()[1].split(":")[:3]
            force[(g, a)] = v
        elif line:
            g, a, v = line.split(":")[:3]
            roots.append((g, a, v))
    text = pom.read_text()
    begin, end = "<!-- android-lock:begin -->", "<!-- android-lock:end -->"
    if begin not in text or end not in text:
        sys.exit(f"{pom}: markers {begin} / {end} missing")
    outside = text[:text.index(begin)] + text[text.index(end):]
    declared = set(re.findall(r"<groupId>([^<]+)</groupId>\s*<artifactId>([^<]+)</artifactId>", outside))

    work = Path(tempfile.mkdtemp(prefix="android-lock-"))
    pins = dict(force)         # (g,a) -> version
    art = {}                   # (g,a) -> (type, classifier) from .module / pom packaging
    redirect = {}              # (g,a,v) -> (g,a,v) from .module available-at
    module_seen = set()
    for it in range(1, 30):
        # roots = requested + redirect targets, typed by what we know
        tops = {}
        for (g, a, v) in roots + list(redirect.values()):
            t, c = art.get((g, a), ("jar", None))
            tops[(g, a)] = (g, a, pins.get((g, a), v), t, c)
        (work / "pom.xml").write_text(probe_pom(list(tops.values()), pins))
        rc, out = mvn([f"{DEP_PLUGIN}:tree", "-Dverbose", f"-DoutputFile={work}/tree.txt"], work)
        if rc != 0:
            m = re.search(r"Could not resolve version conflict among \[(.*?)\] ->", out, re.S)
            if not m:
                print(out[-3000:]); sys.exit("mvn dependency:tree failed")
            want = {}
            for path in m.group(1).split(", "):
                last = path.split(" -> ")[-1]
                g, a, t, v = last.split(":")[:4]
                want.setdefault((g, a), set()).add(v.strip("[]()").split(",")[0])
            for ga, vs in want.items():
                if ga in force:
                    continue
                pins[ga] = vmax(vs | ({pins[ga]} if ga in pins else set()))
            print(f"[{it}] range conflict -> pin " + ", ".join(f"{g}:{a}:{pins[(g, a)]}" for g, a in want))
            continue
        nodes, versions = {}, {}
        for line in (work / "tree.txt").read_text().splitlines()[1:]:
            m = NODE.search(line)
            if not m:
                continue
            g, a, t, c, v, s = m.groups()
            versions.setdefault((g, a), set()).add(v)
            mm = re.search(r"version managed from ([^\s;)]+)", line)
            if mm and not mm.group(1).startswith(("[", "(")):
                versions[(g, a)].add(mm.group(1))
            if "omitted for" not in line:
                nodes[(g, a)] = (g, a, v)
        changed = False
        for ga, vs in versions.items():
            if ga in force:
                continue
            hi = vmax(vs | ({pins[ga]} if ga in pins else set()))
            if len(vs) > 1 or (ga in pins and pins[ga] != hi):
                if pins.get(ga) != hi:
                    pins[ga] = hi; changed = True
        if changed:
            print(f"[{it}] {len(nodes)} nodes; pinned highest versions of {len(pins)} artifacts")
            continue
        missing = [f"{g}:{a}:{v}" for g, a, v in nodes.values() if not pom_path(g, a, v).exists()]
        if missing:
            sys.exit("not served by the configured repository (no pom): " + ", ".join(missing) +
                     "\n  add `force groupId:artifactId:<a served version>` lines to " + str(lst))
        # real artifact identity: pom packaging, or the .module file for Gradle-published ones
        need = [n for n in nodes.values() if n not in module_seen and packaging(*n)[1]]
        if need:
            (work / "pom.xml").write_text(probe_pom([(g, a, v, "module") for g, a, v in need], {}, excl_all=True))
            rc, out = mvn([f"{DEP_PLUGIN}:copy-dependencies", f"-DoutputDirectory={work}/modules",
                           "-DincludeTypes=module", "-Dmdep.prependGroupId=true"], work)
            if rc != 0:   # some .module missing: fetch one by one, ignore failures
                for g, a, v in need:
                    mvn([f"{DEP_PLUGIN}:copy", f"-Dartifact={g}:{a}:{v}:module",
                         f"-DoutputDirectory={work}/modules", "-Dmdep.prependGroupId=true"], work)
            for g, a, v in need:
                module_seen.add((g, a, v))
                f = work / "modules" / f"{g}.{a}-{v}.module"
                if not f.exists():
                    continue
                var = pick_variant(json.loads(f.read_text()))
                if not var:
                    continue
                if "available-at" in var:
                    av = var["available-at"]
                    tgt = (av["group"], av["module"], av["version"])
                    if redirect.get((g, a, v)) != tgt:
                        redirect[(g, a, v)] = tgt; changed = True
                elif var.get("files"):
                    name = var["files"][0]["url"].split("/")[-1]
                    stem, ext = name.rsplit(".", 1)
                    cls = stem[len(f"{a}-{v}"):].lstrip("-") or None
                    if art.get((g, a)) != (ext, cls):
                        art[(g, a)] = (ext, cls); changed = (g, a) in tops or changed
        for g, a, v in nodes.values():
            if (g, a) not in art:
                p, _ = packaging(g, a, v)
                if p == "aar":
                    art[(g, a)] = ("aar", None)
        if changed:
            print(f"[{it}] {len(nodes)} nodes; {len(redirect)} Gradle-metadata redirect(s)")
            continue
        break
    else:
        sys.exit("no fixed point after 30 rounds")

    redirected = {(g, a) for (g, a, v) in redirect}
    lines = []
    for (g, a), (g2, a2, v) in sorted(nodes.items()):
        if (g, a) in declared or (g, a) in redirected:
            continue
        if g == "org.jetbrains.kotlin" and a.startswith("kotlin-stdlib") and \
                ("org.jetbrains.kotlin", "kotlin-stdlib") in declared:
            continue   # the pom's own kotlin-stdlib wins; -common/-jdk7/-jdk8 are merged into it
        t, c = art.get((g, a), ("jar", None))
        if t == "pom":
            continue
        lines.append(dep_xml(g, a, v, t, c, excl_all=True))
    block = begin + "\n    <!-- generated by tools/android-lock.py from android-deps.txt: do not edit -->\n" + \
        "\n".join(lines) + "\n    " + end
    text = text[:text.index(begin)] + block + text[text.index(end) + len(end):]
    pom.write_text(text)
    shutil.rmtree(work, ignore_errors=True)
    naar = sum(1 for l in lines if "<type>aar</type>" in l)
    print(f"android-lock: {len(lines)} dependencies ({naar} aar) written to {pom}")


if __name__ == "__main__":
    main()
