// Android resource step for a plain-Maven build, run in generate-sources by exec-maven-plugin as
//   java tools/AndroidRes.java BASEDIR TARGET_DIR APP_PACKAGE ANDROID_ALL_JAR
// (Java single-file source launch: no compile step, no dependency besides the JDK and Debian's aapt.)
//
// Inputs : TARGET_DIR/android/aar-main.txt, aar-test.txt  (':'-separated AAR files in Maven resolution
//          order, written by maven-dependency-plugin:build-classpath)
// Outputs: AAR classes.jar (+ libs/*.jar) contents -> TARGET_DIR/classes (main) / TARGET_DIR/test-classes (test-only)
//          R.java for the app and each AAR with an R.txt -> TARGET_DIR/generated-sources/r
//          resources.arsc + binary XML + manifest     -> TARGET_DIR/android/resources.ap_  (for Robolectric)
// Env    : AAPT (default aapt), FRAMEWORK_RES (default /usr/share/android-framework-res/framework-res.apk)
import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.FileTime;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Each step keeps a ".stamp" file or compares modification times, so a rerun redoes only work
 * whose inputs changed; main returns early once resources.ap_ and the app's R folder exist and no
 * input is newer than resources.ap_.
 */
public class AndroidRes {
    /**
     * An unset or empty environment value falls back to the default, see env.
     */
    static final String AAPT = env("AAPT", "aapt");
    static final String FRAMEWORK_RES = env("FRAMEWORK_RES", "/usr/share/android-framework-res/framework-res.apk");

    /**
     * Arguments in order: project base folder, build target folder, the app's Java package, the
     * android-all jar; fewer than four makes the index lookups throw.
     */
    public static void main(String[] args) throws Exception {
        long t0 = System.currentTimeMillis();
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        // Must be set before any explode call, because ownClass resolves class entries against it.
        ownSources = base.resolve("src/main/java");
        String appPkg = args[2];
        Path androidAll = Paths.get(args[3]);
        Path out = target.resolve("android"), exploded = out.resolve("aars"), resOut = out.resolve("res");
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);

        List<Path> mainAars = readList(out.resolve("aar-main.txt"));
        List<Path> testAars = readList(out.resolve("aar-test.txt"));
        // An AAR on both lists counts as main only, so its classes land in classes and never also
        // in test-classes.
        testAars.removeAll(mainAars);

        // 1. explode AARs, put their classes on the right output directory
        List<Path> mainDirs = new ArrayList<>();
        for (Path aar : mainAars) mainDirs.add(explode(aar, exploded, target.resolve("classes")));
        // Test-only AARs give classes alone; their folders are not kept, so their res/ is never
        // packaged or given an R class.
        for (Path aar : testAars) explode(aar, exploded, target.resolve("test-classes"));

        // 2. aapt1-compatible copies of the AAR res/ folders
        Map<String, String> macros = new HashMap<>();
        // All macros are gathered before any folder is sanitized, so a macro defined in one AAR
        // can be expanded inside another; a later AAR's macro of the same name replaces the
        // earlier one.
        for (Path d : mainDirs) collectMacros(d.resolve("res"), macros);
        List<Path> resDirs = new ArrayList<>();
        for (Path d : mainDirs) {
            Path res = d.resolve("res");
            // AARs without resources add no -S folder to aapt.
            if (!Files.isDirectory(res) || isEmpty(res)) continue;
            Path fixed = resOut.resolve(d.getFileName());
            Path stamp = resOut.resolve(d.getFileName() + ".stamp");
            // The sibling stamp is the one explode writes, so an AAR exploded again after this
            // copy was made gets a fresh sanitized copy.
            if (!Files.exists(stamp) || newer(d.resolveSibling(d.getFileName() + ".stamp"), stamp)) {
                deleteTree(fixed);
                sanitizeTree(res, fixed, macros);
                Files.writeString(stamp, "");  // outside res/: aapt would warn about dot-files
            }
            // Added whether rebuilt or not, in main AAR order, which becomes the order of the -S
            // flags below.
            resDirs.add(fixed);
        }

        // 3. framework extension: public resources of API 30..35 that framework-res (API 29) lacks
        Path ext = out.resolve("framework-ext.apk");
        // Rebuilt only when missing or when the android-all jar is newer than it.
        if (!Files.exists(ext) || newer(androidAll, ext)) buildFrameworkExt(androidAll, out.resolve("framework-ext"), ext);

        // 4. aapt package -> R.java + resources.ap_
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path apk = out.resolve("resources.ap_");
        // aar-main.txt is an input so that a changed dependency list forces a repackage even if no
        // resource file changed.
        List<Path> inputs = new ArrayList<>(List.of(manifest, base.resolve("src/main/res"), out.resolve("aar-main.txt")));
        if (Files.isDirectory(base.resolve("src/main/assets"))) inputs.add(base.resolve("src/main/assets"));
        // anyNewer walks each input folder, so one edited layout file is enough to skip this early
        // return.
        if (Files.exists(apk) && Files.isDirectory(gen.resolve(appPkg.replace('.', '/'))) && !anyNewer(inputs, apk)) {
            System.out.println("[android-res] resources up to date");
            return;
        }
        // the app's own res/ gets the same aapt2->aapt1 fixes (forward @id references are common in
        // layouts); aapt's messages then name the copy under target/android/res/_app, same relative path
        Path appRes = resOut.resolve("_app");
        // Deleted first, because sanitizeTree copies non-XML files without replacing and would
        // fail on a leftover copy.
        deleteTree(appRes);
        if (Files.isDirectory(base.resolve("src/main/res"))) sanitizeTree(base.resolve("src/main/res"), appRes, macros);
        else Files.createDirectories(appRes);
        List<String> cmd = new ArrayList<>(List.of(AAPT, "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(),
                "-S", appRes.toString()));
        // One -S per sanitized AAR folder, after the app's own.
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
        Path aaptGen = out.resolve("aapt-gen");
        // Emptied on each package run; the R.java aapt writes here is not what ends up in
        // generated-sources, which is built from R.txt below.
        deleteTree(aaptGen);
        Files.createDirectories(aaptGen);
        cmd.addAll(List.of("-I", FRAMEWORK_RES, "-I", ext.toString(),
                "-J", aaptGen.toString(), "--output-text-symbols", out.toString(), "-F", apk.toString()));
        // Written before aapt runs, so it is there even when the command fails.
        Files.writeString(out.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        run(cmd, null);

        // R classes: the app's with every symbol; each AAR's with only the symbols of its own R.txt
        // (what AGP does; aapt's --extra-packages would copy the full R into ~40 packages: ~90 MB of Java)
        deleteTree(gen);
        // R.txt is the file --output-text-symbols writes into the android folder.
        Map<String, String> symbols = readSymbols(out.resolve("R.txt"));
        // Values always come from the app's table, library R classes included, so every R field
        // holds the id aapt assigned in this package.
        writeR(gen, appPkg, symbols, symbols.keySet());
        int libs = 0;
        for (Path d : mainDirs) {
            String pkg = manifestPackage(d.resolve("AndroidManifest.xml"));
            Path rtxt = d.resolve("R.txt");
            // Skipped: AARs with no manifest package, one equal to the app's (its R.java would
            // overwrite the app's), or an absent or empty R.txt.
            if (pkg == null || pkg.equals(appPkg) || !Files.exists(rtxt) || Files.size(rtxt) == 0) continue;
            writeR(gen, pkg, symbols, readSymbols(rtxt).keySet());
            libs++;
        }
        System.out.printf("[android-res] R: %s (%d symbols) + %d library R classes%n", appPkg, symbols.size(), libs);
        System.out.printf("[android-res] %d AARs (%d with res), %d test-only AARs, %d ms%n",
                mainAars.size(), resDirs.size(), testAars.size(), System.currentTimeMillis() - t0);
    }

    // ---------------------------------------------------------------- AARs
    // A library class that the app's own sources also define (a copy kept in src/main/java) is not
    // unzipped, so javac's class is the one on the classpath.
    static Path ownSources;

    /**
     * Example: "androidx/core/Foo$Bar.class" becomes "androidx/core/Foo.java", so nested classes
     * follow their outer class; entries that are not .class always return false.
     */
    static boolean ownClass(String entry) {
        return entry.endsWith(".class") && Files.exists(ownSources.resolve(entry.replaceFirst("(\\$.*)?\\.class$", ".java")));
    }

    /**
     * Returns the exploded folder, whose res/, R.txt and AndroidManifest.xml the later steps read.
     */
    static Path explode(Path aar, Path explodedRoot, Path classesDest) throws IOException {
        // <last groupId segment>-<file name>: androidx.test:core-1.6.1 and androidx.core:core-1.6.1 differ
        Path groupDir = aar.toAbsolutePath().getParent().getParent().getParent();
        String name = groupDir.getFileName() + "-" + aar.getFileName().toString().replaceFirst("\\.aar$", "");
        Path dir = explodedRoot.resolve(name);
        Path stamp = explodedRoot.resolve(name + ".stamp");
        // A stamp older than the AAR means a new file at the same path.
        if (!Files.exists(stamp) || newer(aar, stamp)) {
            deleteTree(dir);
            unzip(aar, dir, e -> true);
            Files.writeString(stamp, "");
        }
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs")))
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
        // Jar contents are unzipped on every run, and unzip skips files already present with the
        // same size; the jar manifest, module-info and classes the app defines itself are left
        // out.
        for (Path jar : jars)
            unzip(jar, classesDest, e -> !e.equals("META-INF/MANIFEST.MF") && !e.endsWith("module-info.class") && !ownClass(e));
        return dir;
    }

    /**
     * keep receives the entry name; directory entries are skipped since createDirectories makes
     * parents as needed.
     */
    static void unzip(Path zip, Path dest, java.util.function.Predicate<String> keep) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || !keep.test(e.getName())) continue;
                Path f = dest.resolve(e.getName()).normalize();
                // Normalizing before startsWith rejects a name such as "../x" that would resolve
                // outside dest.
                if (!f.startsWith(dest)) throw new IOException("bad zip entry " + e.getName());
                // getSize is -1 when the stream does not know the size yet, so such entries are
                // always copied.
                if (Files.exists(f) && e.getSize() >= 0 && Files.size(f) == e.getSize()) continue;
                Files.createDirectories(f.getParent());
                // Copies only the current entry from the zip stream.
                Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Null when the manifest is absent or has no package attribute; only the first match counts.
     */
    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        Matcher m = Pattern.compile("\\bpackage\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    // ---------------------------------------------------------------- R classes
    // R.txt lines: "int attr foo 0x7f010000", "int[] styleable Bar { 0x7f010000, 0x0101000e }", "int styleable Bar_foo 0"
    static Map<String, String> readSymbols(Path rtxt) throws IOException {
        // LinkedHashMap keeps R.txt order, which becomes the field order in writeR.
        Map<String, String> m = new LinkedHashMap<>();
        for (String line : Files.readAllLines(rtxt)) {
            // Limit 4 keeps an array value whole: "int[] styleable Bar { 0x7f010000, 0x0101000e }"
            // yields key "styleable Bar int[]" and value "{ 0x7f010000, 0x0101000e }", which is
            // valid as a Java array initializer.
            String[] p = line.trim().split("\\s+", 4);
            if (p.length == 4) m.put(p[1] + " " + p[2] + " " + p[0], p[3]);   // "type name javaType" -> value
        }
        return m;
    }

    /**
     * wanted holds keys in readSymbols' "type name javaType" form; values supplies each literal.
     */
    static void writeR(Path gen, String pkg, Map<String, String> values, Set<String> wanted) throws IOException {
        // TreeMap sorts the nested classes by type name, e.g. attr before id before styleable.
        Map<String, StringBuilder> types = new TreeMap<>();
        int missing = 0;
        for (String key : wanted) {
            String v = values.get(key);
            // A library symbol the app's table lacks is left out and counted for the message
            // below.
            if (v == null) { missing++; continue; }
            String[] k = key.split(" ");
            // Key "attr foo int" with value "0x7f010000" appends "public static final int foo =
            // 0x7f010000;" to class attr.
            types.computeIfAbsent(k[0], t -> new StringBuilder())
                 .append("        public static final ").append(k[2]).append(' ').append(k[1]).append(" = ")
                 .append(v).append(";\n");
        }
        StringBuilder src = new StringBuilder("/* generated by tools/AndroidRes.java from aapt's R.txt */\n")
                .append("package ").append(pkg).append(";\n\npublic final class R {\n    private R() {}\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet())
            src.append("    public static final class ").append(t.getKey()).append(" {\n        private ")
               .append(t.getKey()).append("() {}\n").append(t.getValue()).append("    }\n");
        src.append("}\n");
        Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, src);
        if (missing > 0) System.out.println("[android-res] " + pkg + ": " + missing + " symbols of its R.txt not in the app");
    }

    // ---------------------------------------------------------------- aapt1 compatibility fixes
    static final Pattern MACRO_DEF = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
    static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    static final Pattern FRACTION_DIMEN = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([-+0-9.]+%p?)\\s*</dimen>");
    static final Pattern ANDROID_ATTR_WITH_FORMAT =
            Pattern.compile("<attr\\s+format=\"[^\"]*\"\\s+name=\"(android:[^\"]+)\"\\s*/>");

    /**
     * Only folders whose name starts with "values" (values, values-v21, ...) are scanned; a
     * missing res/ adds nothing.
     */
    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        if (!Files.isDirectory(res)) return;
        try (Stream<Path> s = Files.walk(res)) {
            // Files.walk also yields res itself, whose parent exists, so getParent is not null
            // here.
            for (Path f : s.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                Matcher m = MACRO_DEF.matcher(Files.readString(f));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
        }
    }

    static String expandMacro(String value, Map<String, String> macros, int depth) {
        Matcher m = MACRO_REF.matcher(value);
        if (!m.find() || depth > 10) return value;
        String v = macros.get(m.group(1));
        // An undefined macro stops the whole build instead of passing the reference on to aapt.
        if (v == null) throw new IllegalStateException("unknown macro " + m.group(1));
        return expandMacro(value.substring(0, m.start()) + v + value.substring(m.end()), macros, depth + 1);
    }

    /**
     * dest must not already hold the files, because Files.copy without REPLACE_EXISTING fails on
     * an existing target.
     */
    static void sanitizeTree(Path src, Path dest, Map<String, String> macros) throws IOException {
        try (Stream<Path> s = Files.walk(src)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path to = dest.resolve(src.relativize(f).toString());
                Files.createDirectories(to.getParent());
                if (!f.toString().endsWith(".xml")) { Files.copy(f, to); continue; }
                String x = Files.readString(f), y = x;
                boolean values = f.getParent().getFileName().toString().startsWith("values");
                if (values) {
                    // Definitions are removed only from the copy; the shared macros map still
                    // holds them for the expansion below.
                    y = MACRO_DEF.matcher(y).replaceAll("");                       // aapt2-only <macro>: inlined below
                    y = ID_TAG.matcher(y).replaceAll("<item type=\"id\" name=\"$1\"/>"); // aapt2 short form
                    // Example: <dimen name="x">50%p</dimen> becomes <item type="dimen"
                    // format="fraction" name="x">50%p</item>.
                    y = FRACTION_DIMEN.matcher(y).replaceAll("<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                    // Drops the format attribute and keeps a plain reference to the framework
                    // attribute.
                    y = ANDROID_ATTR_WITH_FORMAT.matcher(y).replaceAll("<attr name=\"$1\"/>"); // can't redefine android: attrs
                }
                else {
                    // aapt2 accepts forward references to ids declared later or in other files; aapt1
                    // only if the reference itself may create the id
                    y = y.replace("\"@id/", "\"@+id/");
                }
                if (y.contains("@macro/")) {
                    Matcher m = MACRO_REF.matcher(y);
                    StringBuilder sb = new StringBuilder();
                    // quoteReplacement keeps any $ or \ in the expanded text literal; the value is
                    // escaped since it lands inside XML attribute or element text.
                    while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(
                            xmlEscape(expandMacro(m.group(), macros, 0))));
                    m.appendTail(sb);
                    y = sb.toString();
                }
                Files.writeString(to, y);
            }
        }
    }

    static String xmlEscape(String s) {
        // & is replaced first, otherwise the & of the &lt; and &quot; just made would be escaped
        // again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- framework extension apk
    // aapt1 only knows framework-res API 29. Build a small package "android" (id 0x01, aapt -x) that
    // declares every public resource of the android-all R classes that API 29 lacks, with its real id
    // (android:lStar, @android:color/system_accent1_100, ...). aapt merges it with framework-res when
    // both are passed with -I; at test time Robolectric uses the real SDK 35 framework.
    static final String[] VALUE_TYPES = {"attr", "id", "style", "string", "dimen", "color", "array", "drawable",
            "integer", "bool", "fraction", "plurals", "layout", "anim", "animator", "interpolator", "mipmap",
            "transition", "raw", "menu", "xml"};

    static void buildFrameworkExt(Path androidAll, Path work, Path apk) throws Exception {
        Set<String> known = new HashSet<>();
        // Captures type and name from aapt's dump lines; a name stops at the next colon.
        Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z]+)/([^:]+):");
        for (String line : run(List.of(AAPT, "dump", "resources", FRAMEWORK_RES), null).split("\n")) {
            Matcher m = spec.matcher(line);
            // Dots become underscores to match Java field names, e.g. style Theme.Material is the
            // field Theme_Material.
            if (m.find()) known.add(m.group(1) + "/" + m.group(2).replace('.', '_'));
        }
        StringBuilder defs = new StringBuilder(), pubs = new StringBuilder();
        int count = 0, skipped = 0;
        // Parent null makes android.R resolve only from the android-all jar, not from this JVM's
        // own classpath.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            for (String type : VALUE_TYPES) {
                Class<?> c;
                // Types with no nested R class in this jar are skipped.
                try { c = Class.forName("android.R$" + type, true, cl); } catch (ClassNotFoundException e) { continue; }
                List<Field> fields = Arrays.stream(c.getFields())
                        .filter(f -> Modifier.isStatic(f.getModifiers()) && f.getType() == int.class)
                        .collect(Collectors.toList());
                // ids of a type share one type byte; resources finalized in Android 13+ "staging" types
                // (e.g. attr 0x01b7xxxx) can't be expressed in aapt1's table: skip them
                Map<Integer, Long> typeBytes = new HashMap<>();
                // Counts each type byte, the third byte of 0xPPTTEEEE: (0x0101059a >> 16) & 0xff
                // is 0x01; the most frequent byte is taken as the type's own.
                for (Field f : fields) typeBytes.merge((f.getInt(null) >> 16) & 0xff, 1L, Long::sum);
                // orElse(0) only applies to a type with no int fields, where the loop below does
                // nothing.
                int typeByte = typeBytes.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(0);
                for (Field f : fields) {
                    // Already declared by framework-res.
                    if (known.contains(type + "/" + f.getName())) continue;
                    if (((f.getInt(null) >> 16) & 0xff) != typeByte) { skipped++; continue; }
                    // Style fields reverse the underscore mapping, since style names use dots.
                    String name = type.equals("style") ? f.getName().replace('_', '.') : f.getName();
                    defs.append("  ").append(definition(type, name)).append('\n');
                    // The public line pins the exact id from android-all; the definition line only
                    // makes the name exist.
                    pubs.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, f.getInt(null)));
                    count++;
                }
            }
        }
        deleteTree(work);
        Files.createDirectories(work.resolve("res/values"));
        Files.writeString(work.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Files.writeString(work.resolve("res/values/values.xml"), "<resources>\n" + defs + pubs + "</resources>\n");
        // With -x the package gets id 0x01 instead of the app's 0x7f, matching the ids written in
        // the public lines.
        run(List.of(AAPT, "package", "-f", "-x", "-M", work.resolve("AndroidManifest.xml").toString(),
                "-S", work.resolve("res").toString(), "-F", apk.toString()), null);
        System.out.println("[android-res] framework-ext.apk: " + count + " resources newer than framework-res"
                + " (" + skipped + " in staged type ids skipped)");
    }

    static String definition(String type, String name) {
        switch (type) {
            case "attr": return "<attr name=\"" + name + "\"/>";
            case "id": return "<item type=\"id\" name=\"" + name + "\"/>";
            case "style": return "<style name=\"" + name + "\"/>";
            case "string": return "<string name=\"" + name + "\">" + name + "</string>";
            case "dimen": return "<dimen name=\"" + name + "\">0dp</dimen>";
            case "color": case "drawable": return "<" + type + " name=\"" + name + "\">#00000000</" + type + ">";
            case "array": return "<array name=\"" + name + "\"/>";
            case "integer": return "<integer name=\"" + name + "\">0</integer>";
            case "bool": return "<bool name=\"" + name + "\">false</bool>";
            case "fraction": return "<fraction name=\"" + name + "\">0%</fraction>";
            case "plurals": return "<plurals name=\"" + name + "\"><item quantity=\"other\">x</item></plurals>";
            default: return "<item type=\"" + type + "\" name=\"" + name + "\">@null</item>"; // file-based types
        }
    }

    // ---------------------------------------------------------------- utilities
    static String run(List<String> cmd, Path dir) throws IOException, InterruptedException {
        // stderr is merged into the output so a single read drains both.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        if (dir != null) pb.directory(dir.toFile());
        Process p = pb.start();
        // Output is read fully before waitFor, so a process filling its pipe cannot block while
        // waiting.
        String outText = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        // A nonzero exit prints the output and aborts with the command line.
        if (rc != 0) {
            System.err.println(outText);
            throw new IllegalStateException("command failed (" + rc + "): " + String.join(" ", cmd));
        }
        return outText;
    }

    /**
     * A missing list file gives an empty list; the list is mutable because main calls removeAll on
     * it.
     */
    static List<Path> readList(Path f) throws IOException {
        if (!Files.exists(f)) return new ArrayList<>();
        // File.pathSeparator is ':' on Unix, matching the build-classpath output; blank pieces are
        // dropped.
        return Arrays.stream(Files.readString(f).trim().split(File.pathSeparator))
                .filter(s -> !s.isBlank()).map(Paths::get).collect(Collectors.toCollection(ArrayList::new));
    }

    static boolean newer(Path a, Path b) throws IOException {
        // Strictly later: equal times count as not newer, so nothing is rebuilt.
        return Files.getLastModifiedTime(a).compareTo(Files.getLastModifiedTime(b)) > 0;
    }

    /**
     * Inputs may be files or folders; a missing input is ignored and a time that can't be read
     * counts as newer, forcing a rebuild.
     */
    static boolean anyNewer(List<Path> inputs, Path output) throws IOException {
        FileTime o = Files.getLastModifiedTime(output);
        for (Path in : inputs) {
            if (!Files.exists(in)) continue;
            try (Stream<Path> s = Files.walk(in)) {
                if (s.anyMatch(p -> { try { return Files.getLastModifiedTime(p).compareTo(o) > 0; }
                                      catch (IOException e) { return true; } })) return true;
            }
        }
        return false;
    }

    static boolean isEmpty(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) { return s.findAny().isEmpty(); }
    }

    /**
     * Reverse order lists children before their parent folders, so each folder is empty when
     * deleted; a missing path does nothing.
     */
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }

    static String env(String k, String d) { String v = System.getenv(k); return v == null || v.isEmpty() ? d : v; }
}
