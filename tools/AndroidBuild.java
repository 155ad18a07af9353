/*
 * The Android part of the Maven build, run as a single-file Java program in generate-sources:
 * unpacks the AARs that maven-dependency-plugin copied to target/aars (their classes into
 * target/classes, their res/ into target/aar/<name>/res with the edits Debian's aapt 10 needs),
 * then runs aapt over src/main/res and every library's res to write R for app.quadetix,
 * app.quadetix.sdk and each library package, and the resource package Robolectric loads.
 * Usage: java tools/AndroidBuild.java <project dir> <target dir> <framework-res.apk>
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
import java.util.zip.ZipInputStream;

/**
 * Turns the AARs in target/aars and the project's resources into generated R sources and a
 * resource package by running aapt once. It first lists the AARs and returns early when
 * resources.ap_ is newer than every input. Otherwise it unpacks each AAR afresh, records its
 * manifest package, and copies its jars' classes into target/classes. It then patches the AAR's
 * res tree in place and adds it as another -S directory. If aapt fails, the package is deleted so
 * the next run cannot take it as current.
 */
public class AndroidBuild {
  /**
   * Captures a macro's name and its text; the text cannot contain '<', so nested markup never
   * matches.
   */
  private static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
  private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

  public static void main(String[] args) throws Exception {
    final Path project = Path.of(args[0]);
    final Path target = Path.of(args[1]);
    final String frameworkRes = args[2];
    final Path classes = target.resolve("classes");
    final Path gen = target.resolve("generated-sources/r");
    final Path apk = target.resolve("resources.ap_");
    Files.createDirectories(classes);

    final List<Path> aars = new ArrayList<>();
    // Sorting keeps the order of -S directories and jar extraction the same on every run.
    try (Stream<Path> s = Files.list(target.resolve("aars"))) {
      s.filter(p -> p.toString().endsWith(".aar")).sorted().forEach(aars::add);
    }
    if (upToDate(project, target, aars, apk))
      return;

    // aapt gives precedence to the first matching -S directory, so the project's own res, listed
    // first, wins over library res.
    final List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m",
        "--auto-add-overlay", "--no-version-vectors", "--min-sdk-version", "24",
        "--max-res-version", "30", "-M", project.resolve("src/main/AndroidManifest.xml").toString(),
        "-I", frameworkRes, "-S", project.resolve("src/main/res").toString()));
    // The set drops duplicate packages and joins them in sorted order; app.quadetix.sdk is always
    // included.
    final TreeSet<String> packages = new TreeSet<>(List.of("app.quadetix.sdk"));
    for (Path aar : aars) {
      final String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
      final Path dir = target.resolve("aar").resolve(name);
      // The AAR is unpacked into an empty directory, so no files linger from an earlier unpack,
      // and fixResources edits fresh copies.
      deleteTree(dir);
      unzip(aar, dir);
      final Path manifest = dir.resolve("AndroidManifest.xml");
      if (Files.exists(manifest)) {
        final Matcher m = PACKAGE.matcher(Files.readString(manifest));
        // Only the first package attribute in the manifest is taken.
        if (m.find())
          packages.add(m.group(1));
      }
      final List<Path> jars = new ArrayList<>();
      if (Files.exists(dir.resolve("classes.jar")))
        jars.add(dir.resolve("classes.jar"));
      if (Files.isDirectory(dir.resolve("libs")))
        try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
          s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
        }
      for (Path jar : jars)
        unzip(jar, classes);
      final Path res = dir.resolve("res");
      // A res tree holding only empty directories is not passed to aapt.
      if (Files.isDirectory(res) && hasFiles(res)) {
        fixResources(res);
        command.add("-S");
        command.add(res.toString());
      }
    }
    final Path assets = project.resolve("src/main/assets");
    if (Files.isDirectory(assets)) {
      command.add("-A");
      command.add(assets.toString());
    }
    deleteTree(gen);
    Files.createDirectories(gen);
    // -m makes the package directories under -J; R goes to app.quadetix and is written again into
    // each extra package.
    command.addAll(List.of("-J", gen.toString(), "--custom-package", "app.quadetix", "--extra-packages", String.join(":", packages),
        "-F", apk.toString()));
    final Process p = new ProcessBuilder(command).inheritIO().start();
    // Deleting the package makes upToDate return false next time, so the failed step reruns.
    if (p.waitFor() != 0) {
      Files.deleteIfExists(apk);
      throw new IllegalStateException("aapt failed");
    }
  }

  /** The package is current when it is newer than the manifest, every res file and every AAR. */
  private static boolean upToDate(Path project, Path target, List<Path> aars, Path apk)
      throws IOException {
    if (!Files.exists(apk) || !Files.isDirectory(target.resolve("generated-sources/r")))
      return false;
    final long built = Files.getLastModifiedTime(apk).toMillis();
    final List<Path> inputs = new ArrayList<>(aars);
    inputs.add(project.resolve("src/main/AndroidManifest.xml"));
    // The build script itself is an input, so editing it forces a rebuild.
    inputs.add(project.resolve("tools/AndroidBuild.java"));
    for (String dir : new String[] {"src/main/res", "src/main/assets"})
      if (Files.isDirectory(project.resolve(dir)))
        try (Stream<Path> s = Files.walk(project.resolve(dir))) {
          // Files.walk also yields the directories, so adding or removing a file changes a
          // directory's time and triggers a rebuild.
          s.forEach(inputs::add);
        }
    // Only a strictly newer input counts; an input with the same millisecond as the package leaves
    // it current.
    for (Path p : inputs)
      if (Files.getLastModifiedTime(p).toMillis() > built)
        return false;
    return true;
  }

  /** Edits that let aapt 10 read resources written for newer tools (see notes/build.md). */
  private static void fixResources(Path res) throws IOException {
    // All macros are collected before any file is edited, because a reference may sit in a
    // different file from its definition; for a repeated name, the last one read wins.
    final Map<String, String> macros = new HashMap<>();
    final List<Path> files = new ArrayList<>();
    try (Stream<Path> s = Files.walk(res)) {
      s.filter(p -> p.toString().endsWith(".xml")).forEach(files::add);
    }
    for (Path f : files) {
      final Matcher m = MACRO.matcher(Files.readString(f, StandardCharsets.UTF_8));
      while (m.find())
        macros.put(m.group(1), m.group(2).trim());
    }
    for (Path f : files) {
      final String in = Files.readString(f, StandardCharsets.UTF_8);
      String out = in;
      // Only files in values* directories get the declaration rewrites; the others get the
      // reference rewrite.
      if (f.getParent().getFileName().toString().startsWith("values")) {
        // For example, <id name="x"/> and <id name="x"></id> both become <item type="id"
        // name="x"/>.
        out = out.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        out = out.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
        out = MACRO.matcher(out).replaceAll("");
        // Removes the format from attr declarations of android: attributes, whatever the attribute
        // order.
        out = out.replaceAll("(<attr name=\"android:[^\"]+\") format=\"[^\"]*\"", "$1")
            .replaceAll("<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")", "<attr $1");
        // A percentage such as <dimen name="w">50%</dimen> becomes a fraction item with the same
        // name and value.
        out = out.replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>",
            "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
        out = out.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
      } else {
        // Turns @id/ references into @+id/, so aapt creates the id if no values file declares it.
        out = out.replace("\"@id/", "\"@+id/");
      }
      // A macro is replaced only where it fills a whole quoted attribute value or a whole element
      // text.
      for (Map.Entry<String, String> e : macros.entrySet())
        out = out.replace("\"@macro/" + e.getKey() + "\"", "\"" + e.getValue() + "\"")
            .replace(">@macro/" + e.getKey() + "<", ">" + e.getValue() + "<");
      // Unchanged files are not rewritten, so their times stay the same.
      if (!out.equals(in))
        Files.writeString(f, out, StandardCharsets.UTF_8);
    }
  }

  private static boolean hasFiles(Path dir) throws IOException {
    try (Stream<Path> s = Files.walk(dir)) {
      return s.anyMatch(Files::isRegularFile);
    }
  }

  private static void unzip(Path zip, Path to) throws IOException {
    try (InputStream in = Files.newInputStream(zip); ZipInputStream z = new ZipInputStream(in)) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        // Entries whose normalized path falls outside the destination are skipped, as are all
        // META-INF entries.
        final Path out = to.resolve(e.getName()).normalize();
        if (!out.startsWith(to) || e.getName().startsWith("META-INF/"))
          continue;
        if (e.isDirectory()) {
          Files.createDirectories(out);
        } else {
          Files.createDirectories(out.getParent());
          // A later jar overwrites a same-named file from an earlier one.
          Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  private static void deleteTree(Path dir) throws IOException {
    if (!Files.exists(dir))
      return;
    try (Stream<Path> s = Files.walk(dir)) {
      // The deepest paths come first, so each directory is already empty when it is deleted.
      for (Path p : s.sorted((a, b) -> b.getNameCount() - a.getNameCount()).toList())
        Files.delete(p);
    }
  }
}
