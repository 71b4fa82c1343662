#!/usr/bin/env python3
"""Finds the largest closed set of src/main/java files that compiles, and writes every other file into the
compiler's <excludes> in pom.xml (between the EXCLUDES markers), keeping the files listed in build/left-out.txt
(the ones left out on purpose) excluded. Run `mvn -q generate-sources` once before.
Usage: build/compile-set.py"""
import os, re, subprocess, tempfile

os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), ".."))
SRC = "src/main/java"
left_out = set()
if os.path.exists("build/left-out.txt"):
    left_out = {l.split()[0] for l in open("build/left-out.txt") if l.strip() and not l.startswith("#")}
always = [os.path.join(d, f) for root in ("target/generated-sources/r", "target/cordova/src", "stubs/java")
          for d, _, fs in os.walk(root) for f in fs if f.endswith(".java")]
files = {os.path.relpath(os.path.join(d, f), SRC) for d, _, fs in os.walk(SRC) for f in fs if f.endswith(".java")}
cand = files - left_out
cp = open("target/classpath.txt").read().strip() + ":target/aar-classes"
err = re.compile(r"^(\S+\.java):\d+: error")
while True:
    with tempfile.TemporaryDirectory() as out:
        with open(os.path.join(out, "files"), "w") as fl:
            fl.write("\n".join([os.path.join(SRC, f) for f in sorted(cand)] + always))
        r = subprocess.run(["javac", "-nowarn", "-proc:none", "-implicit:none", "-encoding", "UTF-8", "-Xmaxerrs",
                            "100000", "-sourcepath", out, "-d", out, "-cp", cp, "@" + os.path.join(out, "files")],
                           capture_output=True, text=True)
    bad = {os.path.relpath(m.group(1), SRC) for m in map(err.match, r.stderr.splitlines()) if m}
    bad &= cand
    if r.returncode == 0 or not bad:
        if r.returncode != 0:
            raise SystemExit("errors outside src/main/java:\n" + r.stderr[-3000:])
        break
    cand -= bad
    print(f"{len(bad)} files out, {len(cand)} left")
excluded = sorted(files - cand)
pom = open("pom.xml").read()
start = "<!-- EXCLUDES: the sources not (yet) in the build; see README.md -->"
end = "</excludes>"
i = pom.index(start) + len(start)
j = pom.index(end, i)
pom = pom[:i] + "".join(f"\n                        <exclude>{f}</exclude>" for f in excluded) + "\n                    " + pom[j:]
open("pom.xml", "w").write(pom)
print(f"in the build: {len(cand)} of {len(files)}; excluded {len(excluded)}")
