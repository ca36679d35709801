/*
 * The app's build step, run by exec-maven-plugin in generate-sources (see pom.xml):
 * copies the sources that are in the build to target/generated-sources/app, unpacks the AARs' classes,
 * links the app's and the AARs' resources with Debian's aapt v1 into R.java and target/resources.ap_,
 * and tells Robolectric where the manifest and the resources are.
 * Arguments: project folder, android-all jar, framework-res.apk, then the source files left out of the build.
 */
import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Each step runs in order, and each later step reads what the earlier ones wrote: the copied
 * sources, the AARs' resource folders and manifest packages, the shim package, and the R.java
 * files under the app folder. Any failed aapt call throws and stops the build.
 */
public class AndroidBuild {
    /**
     * Used three ways: to find the app's R.java, to keep the app's own package out of the library
     * packages, and as Robolectric's custom package.
     */
    static final String APP_PACKAGE = "com.pelnotra";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = base.resolve("target");
        Path androidAll = Paths.get(args[1]), frameworkRes = Paths.get(args[2]);
        // Exclusions match on file name alone, so one name leaves out every file with that name in
        // any folder.
        Set<String> excluded = new HashSet<>(Arrays.asList(args).subList(3, args.length));

        Path src = base.resolve("src/main/java"), app = target.resolve("generated-sources/app");
        // The output folder is cleared first because Files.copy without REPLACE_EXISTING throws on
        // a file that is already there. Clearing it also removes copies of sources that were
        // deleted or newly excluded.
        delete(app);
        for (Path p : walk(src)) {
            if (excluded.contains(p.getFileName().toString())) continue;
            Path to = app.resolve(src.relativize(p));
            Files.createDirectories(to.getParent());
            Files.copy(p, to);
        }

        Path resRoot = target.resolve("aar-res");
        // Cleared for the same reason as the app folder: the resource copies below would throw on
        // files left from an earlier run.
        delete(resRoot);
        List<String> linkArgs = new ArrayList<>();
        // A sorted set drops duplicate packages and keeps the --extra-packages argument in a
        // stable order.
        Set<String> packages = new TreeSet<>();
        // Sorted by file name, so each AAR's -S argument keeps the same place on the aapt command
        // line from run to run.
        for (Path aar : list(target.resolve("aars"))) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path res = resRoot.resolve(name);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    // Classes from every AAR go into one folder; unpackJar replaces existing
                    // files, so a class found in a later AAR overwrites an earlier one with the
                    // same name.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unpackJar(zip.getInputStream(e), target.resolve("classes"));
                    } else if (n.startsWith("res/") && !e.isDirectory()) {
                        Path to = res.resolve(n);
                        Files.createDirectories(to.getParent());
                        Files.copy(zip.getInputStream(e), to);
                    } else if (n.equals("AndroidManifest.xml")) {
                        String m = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                        Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(m);
                        // Takes the first package attribute in the manifest. The app's own package
                        // is skipped: if it were listed, the loop that writes library R files
                        // would overwrite the app's R with a class that extends itself.
                        if (pm.find() && !pm.group(1).equals(APP_PACKAGE)) packages.add(pm.group(1));
                    }
                }
            }
            // Only AARs that ship resources are rewritten and added as -S folders; they come after
            // the app's own res, so on a clash aapt's first-match rule keeps the app's resource.
            if (Files.isDirectory(res.resolve("res"))) {
                rewriteForAaptV1(res.resolve("res"));
                linkArgs.add("-S");
                linkArgs.add(res.resolve("res").toString());
            }
        }
        // Test AARs give only their classes.jar, to the test classes; their resources and libs
        // jars are not used.
        for (Path aar : list(target.resolve("test-aars"))) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                ZipEntry e = zip.getEntry("classes.jar");
                if (e != null) unpackJar(zip.getInputStream(e), target.resolve("test-classes"));
            }
        }

        // The shim is built first because it is passed as an include ahead of framework-res.apk,
        // so its newer framework attributes resolve during the link.
        Path shim = shim(target.resolve("shim"), androidAll, frameworkRes);
        Path manifest = base.resolve("src/main/AndroidManifest.xml"), apk = target.resolve("resources.ap_");
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "--non-constant-id", "-M", manifest.toString(),
                "-S", base.resolve("src/main/res").toString()));
        cmd.addAll(linkArgs);
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString()));
        }
        // Each package in the set gets its own R.java under -J. An empty set still passes an empty
        // --extra-packages value.
        cmd.addAll(List.of("--extra-packages", String.join(":", packages), "-J", app.toString(),
                "-F", apk.toString(), "-I", shim.toString(), "-I", frameworkRes.toString()));
        run(cmd, true);

        // aapt writes a full R for every library package: keep the app's, and make each library's extend it.
        Path appR = app.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java");
        // Only nested classes lose final; the top-level R keeps it. The nested classes must lose
        // final so the library R classes below can extend them.
        String r = Files.readString(appR).replace("public static final class ", "public static class ");
        Files.writeString(appR, r);
        Matcher inner = Pattern.compile("public static class (\\w+) \\{").matcher(r);
        StringBuilder classes = new StringBuilder();
        while (inner.find()) {
            // For example, a nested class id in the app's R yields "public static class id extends
            // <app package>.R.id {}", so a library's R.id.foo reaches the app's inherited static
            // field.
            classes.append("    public static class ").append(inner.group(1)).append(" extends ")
                    .append(APP_PACKAGE).append(".R.").append(inner.group(1)).append(" {}\n");
        }
        for (String pkg : packages) {
            Path libR = app.resolve(pkg.replace('.', '/')).resolve("R.java");
            // Overwrites the full R that aapt wrote for this package, so the library's code and
            // the app's code use one set of ids.
            Files.writeString(libR, "package " + pkg + ";\n\npublic final class R {\n" + classes + "}\n");
        }

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Absolute paths let the tests find the manifest and the resource package whatever their
        // working directory is.
        Files.writeString(config, "android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
                + "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /** Rewrites on copies what aapt2 accepts and aapt v1 doesn't. */
    static void rewriteForAaptV1(Path res) throws IOException {
        // Macros are collected from every XML file in a first pass, so a @macro reference can be
        // resolved whichever file declares it.
        Map<String, String> macros = new HashMap<>();
        // The trailing \s* also removes the whitespace after a declaration, so deleting it leaves
        // no blank line.
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        List<Path> files = walk(res).stream().filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        for (Path p : files) {
            Matcher m = macro.matcher(Files.readString(p));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        // Matches the opening tag of an attr whose name begins with android:, that is, a use of a
        // framework attribute inside a styleable.
        Pattern androidAttr = Pattern.compile("<attr\\b[^>]*name=\"android:[^>]*>");
        for (Path p : files) {
            String s = Files.readString(p), before = s;
            // Matches values and every qualified variant such as values-night or values-v21.
            if (p.getParent().getFileName().toString().startsWith("values")) {
                s = macro.matcher(s).replaceAll("");
                // For example, <id name="x"/> becomes <item type="id" name="x"/>.
                s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // A dimen ending in % becomes a fraction item; for example, <dimen
                // name="w">50%</dimen> becomes <item type="dimen" format="fraction"
                // name="w">50%</item>.
                s = s.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                        "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                Matcher m = androidAttr.matcher(s);
                StringBuilder out = new StringBuilder();
                while (m.find()) {
                    // Only the format attribute is dropped from these tags; quoteReplacement keeps
                    // any $ or \ in the tag literal.
                    m.appendReplacement(out, Matcher.quoteReplacement(m.group().replaceAll("\\sformat=\"[^\"]*\"", "")));
                }
                s = m.appendTail(out).toString();
            } else {
                // Outside values folders, each quoted "@id/ reference becomes "@+id/, so the id is
                // declared wherever it is used instead of having to exist already.
                s = s.replace("\"@id/", "\"@+id/");
            }
            Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(s);
            StringBuilder out = new StringBuilder();
            while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
            s = m.appendTail(out).toString();
            // Files are written only when something changed, which leaves untouched files as they
            // were.
            if (!s.equals(before)) Files.writeString(p, s);
        }
    }

    /**
     * A resource package "android" that declares the framework attributes and colours newer than
     * framework-res.apk (API 29), with the ids that android-all gives them; linked before framework-res.apk.
     */
    static Path shim(Path dir, Path androidAll, Path frameworkRes) throws Exception {
        Set<String> known = new HashSet<>();
        // Lines in aapt's dump name entries as android:type/name:, so the group yields keys such
        // as attr/colorPrimary, in the same type/name form that is checked below.
        Matcher m = Pattern.compile("android:(\\w+/[\\w.]+):").matcher(
                run(List.of("aapt", "dump", "resources", frameworkRes.toString()), false));
        while (m.find()) known.add(m.group(1));
        StringBuilder values = new StringBuilder(), pub = new StringBuilder();
        // The null parent makes android.R load from the android-all jar alone, not from the
        // build's own classpath.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            for (String type : List.of("attr", "color")) {
                for (java.lang.reflect.Field f : Class.forName("android.R$" + type, true, loader).getFields()) {
                    int typeCode = type.equals("attr") ? 0x01 : 0x06;
                    // Bits 16 to 23 of a resource id hold its type byte. An id whose type byte is
                    // 0x01 passes for attr; any field whose byte does not match its class's code
                    // is skipped, as is any name framework-res.apk already has.
                    if (known.contains(type + "/" + f.getName()) || (f.getInt(null) >> 16 & 0xff) != typeCode) continue;
                    // Attributes get a format that takes any kind of value, and colours get a
                    // placeholder black, because only the names and ids matter to the link.
                    values.append(type.equals("attr")
                            ? "  <attr name=\"" + f.getName() + "\" format=\"reference|color|dimension|float|integer|boolean|string|fraction\"/>\n"
                            : "  <color name=\"" + f.getName() + "\">#000000</color>\n");
                    // The public entry fixes each name to android-all's id, so R values in the
                    // compiled classes match the ids the linked resources use.
                    pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, f.getName(), f.getInt(null)));
                }
            }
        }
        delete(dir);
        Files.createDirectories(dir.resolve("res/values"));
        // Naming the package android makes ?android:attr and @android:color references find these
        // entries.
        Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest package=\"android\"/>\n");
        Files.writeString(dir.resolve("res/values/values.xml"), "<resources>\n" + values + "</resources>\n");
        Files.writeString(dir.resolve("res/values/public.xml"), "<resources>\n" + pub + "</resources>\n");
        Path apk = dir.resolve("shim.apk");
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()), true);
        return apk;
    }

    /**
     * Only .class and .kotlin_module entries are kept. Files.copy reads just the current entry,
     * because ZipInputStream reports end of stream at each entry's end.
     */
    static void unpackJar(InputStream in, Path to) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        // Each entry is written over any file already at its path, so the last jar unpacked wins.
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || !(n.endsWith(".class") || n.endsWith(".kotlin_module"))) continue;
            Path p = to.resolve(n);
            Files.createDirectories(p.getParent());
            Files.copy(zip, p, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Merges stderr into stdout and reads all output before waitFor, so a chatty process cannot
     * stall on a full pipe. Output is printed when show is set or on failure, minus lines starting
     * with "ResourceType W". A non-zero exit throws with the tool and subcommand, such as "aapt
     * package failed: 1".
     */
    static String run(List<String> cmd, boolean show) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int code = p.waitFor();
        if (show || code != 0) {
            out.lines().filter(l -> !l.startsWith("ResourceType W")).forEach(System.out::println);
        }
        if (code != 0) throw new IllegalStateException(cmd.get(0) + " " + cmd.get(1) + " failed: " + code);
        return out;
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing folder counts as empty, so a build without AARs skips those loops.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.sorted().collect(Collectors.toList());
        }
    }

    static List<Path> walk(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            // Regular files only, sorted so copies and rewrites run in a stable order; Files.walk
            // throws if dir does not exist.
            return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    static void delete(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts each child before its parent folder, because a path sorts after
            // the folder that holds it; so folders are empty by the time they are deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
