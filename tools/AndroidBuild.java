/*
 * Drives a one-time preparation of Android library archives followed by an aapt run on every
 * invocation. `main` walks the sorted AARs, collecting each library's manifest package and
 * rewritten res directory, then adds a generated ids directory last and hands both lists to
 * `runAapt`. Unpacking, res rewriting and id generation happen only when the `.done` marker under
 * aar-res is absent. Later runs reuse the files already in aar-res but still re-read manifests and
 * regenerate the R sources.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build helper run by Maven in generate-sources (JDK only): unpacks the AARs that Maven copied to
 * target/aar/main and target/aar/test (classes.jar and libs/*.jar into target/classes or
 * target/test-classes), rewrites their res/ where Debian's aapt1 refuses today's syntax, and runs
 * aapt over src/main/res and the libraries' res into target/resources.ap_ plus the libraries' R
 * classes. The committed R.java stays the app's R, so aapt's own app R is dropped.
 *
 * Usage: java tools/AndroidBuild.java <target dir> <framework-res.apk>
 */
public class AndroidBuild {
    /**
     * Only used to find and delete the app R.java that aapt writes alongside the library R
     * classes.
     */
    static final String APP_PACKAGE = "com.example.koneksistudio";

    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]);
        String frameworkRes = args[1];
        Path aarMain = target.resolve("aar/main");
        Path aarTest = target.resolve("aar/test");
        Path resRoot = target.resolve("aar-res");
        Path marker = resRoot.resolve(".done");
        List<String> packages = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();

        // A missing marker wipes aar-res so no partly unpacked or previously rewritten res
        // survives into the new pass.
        boolean fresh = !Files.exists(marker);
        if (fresh) {
            deleteTree(resRoot);
        }
        TreeSet<String> mainNames = new TreeSet<>();
        // Package names and res directories are gathered on every run, fresh or not, because
        // `runAapt` always needs them.
        for (Path aar : list(aarMain)) {
            mainNames.add(aar.getFileName().toString());
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path res = resRoot.resolve(name).resolve("res");
            if (fresh) {
                unpackClasses(aar, target.resolve("classes"));
                unpackRes(aar, res);
            }
            String pkg = manifestPackage(aar);
            // An AAR without a manifest package, or without any res entries to copy, contributes
            // no `-S` directory and no extra R package.
            if (pkg != null && Files.isDirectory(res)) {
                packages.add(pkg);
                resDirs.add(res);
            }
        }
        for (Path aar : list(aarTest)) {
            // Matching is by AAR file name, so a library present in both folders is unpacked only
            // into target/classes.
            if (fresh && !mainNames.contains(aar.getFileName().toString())) {
                unpackClasses(aar, target.resolve("test-classes"));
            }
        }
        Path ids = resRoot.resolve("_ids/res/values/ids.xml");
        if (fresh) {
            writeForwardIds(resDirs, ids);
            // The marker is written only after every unpack and the ids file succeed; an exception
            // earlier leaves it absent and the next run starts over.
            Files.writeString(marker, "");
        }
        // The root is aar-res/_ids/res, added after `writeForwardIds` so the generated file is not
        // scanned for its own ids.
        resDirs.add(ids.getParent().getParent());
        runAapt(target, frameworkRes, packages, resDirs);
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            // Sorting fixes the processing order, and so the order of the `-S` arguments and the
            // overwrite order of same-named classes.
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
    }

    static void unpackClasses(Path aar, Path out) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                String n = e.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) {
                        unzipJar(in, out);
                    }
                }
            }
        }
    }

    static void unzipJar(InputStream in, Path out) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            // META-INF entries are skipped, so jar manifests and signature files from different
            // libraries are not copied into the class output.
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path p = out.resolve(e.getName());
            Files.createDirectories(p.getParent());
            // A class present in two jars ends up as whichever was unpacked last.
            Files.copy(zin, p, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static String manifestPackage(Path aar) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            ZipEntry e = zip.getEntry("AndroidManifest.xml");
            if (e == null) return null;
            String xml = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
            // The manifest is scanned as text; the first `package="..."` attribute wins.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(xml);
            return m.find() ? m.group(1) : null;
        }
    }

    /** Copies an AAR's res/ with the rewrites that aapt1 needs. */
    static void unpackRes(Path aar, Path out) throws IOException {
        // XML is kept in memory until every entry is read, because a macro may be defined in one
        // file and used in another.
        Map<String, String> files = new HashMap<>();
        Map<String, String> macros = new HashMap<>();
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                String n = e.getName();
                if (!n.startsWith("res/") || e.isDirectory()) continue;
                // The second path segment is the folder, e.g. res/values-v31/values.xml gives
                // values-v31.
                String folder = n.split("/")[1];
                Matcher v = Pattern.compile("-v(\\d+)").matcher(folder);
                // values-v31 is dropped since 31 >= 30, while drawable-v21 is kept; folders
                // without a -v qualifier always pass.
                if (v.find() && Integer.parseInt(v.group(1)) >= 30) continue;
                byte[] data = zip.getInputStream(e).readAllBytes();
                Path p = out.resolve(n.substring(4));
                Files.createDirectories(p.getParent());
                if (n.endsWith(".xml")) {
                    String xml = new String(data, StandardCharsets.UTF_8);
                    Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(xml);
                    while (m.find()) macros.put(m.group(1), m.group(2).trim());
                    files.put(n.substring(4), xml);
                } else {
                    // Non-XML files are written immediately; XML files are written later, after
                    // macro substitution.
                    Files.write(p, data);
                }
            }
        }
        for (Map.Entry<String, String> f : files.entrySet()) {
            String xml = f.getValue();
            // Macro definitions are removed first, then each reference is replaced either as
            // element text ending before `<` or as a whole quoted attribute value.
            xml = xml.replaceAll("\\s*<macro name=\"[^\"]+\">[^<]*</macro>", "");
            for (Map.Entry<String, String> m : macros.entrySet()) {
                xml = xml.replace("@macro/" + m.getKey() + "<", m.getValue() + "<")
                        .replace("\"@macro/" + m.getKey() + "\"", "\"" + m.getValue() + "\"");
            }
            // The android:lStar declaration becomes a local float attr and its uses are removed;
            // `<id/>` and percentage dimens become `<item>` forms; format is stripped from
            // redeclared android: attrs in either attribute order.
            xml = xml.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>")
                    .replaceAll("\\s*android:lStar=\"[^\"]*\"", "")
                    .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>")
                    .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                    .replaceAll("<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")", "<attr $1");
            Files.writeString(out.resolve(f.getKey()), xml);
        }
    }

    /** Declares every id that a library layout names with @id/ before defining it. */
    static void writeForwardIds(List<Path> resDirs, Path ids) throws IOException {
        TreeSet<String> names = new TreeSet<>();
        // Only quoted `@id/` references match; `@+id/` definitions do not, so only ids used by
        // reference are collected.
        Pattern ref = Pattern.compile("\"@id/([A-Za-z0-9_]+)\"");
        for (Path res : resDirs) {
            try (Stream<Path> s = Files.walk(res)) {
                for (Path p : s.filter(p -> p.toString().endsWith(".xml")).toList()) {
                    Matcher m = ref.matcher(Files.readString(p));
                    while (m.find()) names.add(m.group(1));
                }
            }
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // The TreeSet yields each name once, in sorted order.
        for (String n : names) sb.append("    <item type=\"id\" name=\"").append(n).append("\"/>\n");
        Files.createDirectories(ids.getParent());
        Files.writeString(ids, sb.append("</resources>\n").toString());
    }

    static void runAapt(Path target, String frameworkRes, List<String> packages, List<Path> resDirs)
            throws IOException, InterruptedException {
        Path gen = target.resolve("generated-sources/r");
        // Clearing the output keeps R classes of libraries that are no longer present from
        // lingering.
        deleteTree(gen);
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", "src/main/AndroidManifest.xml", "-I", frameworkRes,
                "-S", "src/main/res"));
        for (Path r : resDirs) {
            cmd.add("-S");
            cmd.add(r.toString());
        }
        // Packages are deduplicated and sorted before being joined with colons.
        cmd.addAll(List.of("--extra-packages", String.join(":", new TreeSet<>(packages)),
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        // `inheritIO` sends aapt's output and errors straight to the build log.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The path is APP_PACKAGE with dots turned into directory separators, followed by R.java.
        Files.deleteIfExists(gen.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java"));
    }

    static void deleteTree(Path dir) throws IOException {
        // A missing directory is a no-op, which makes the first build work.
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order lists children before their parents, so each directory is already
            // empty when it is deleted.
            for (Path p : s.sorted(java.util.Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
