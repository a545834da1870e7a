// Build helper run by exec-maven-plugin (generate-sources) as: java src/build/AarResources.java key=value...
// 1. unzips every AAR on the class path (list from dependency:build-classpath) into target/aar/<name>/,
//    and the classes.jar (+ libs/*.jar) of each into target/classes (main AARs) or target/test-classes (test-only AARs);
// 2. rewrites AAPT2-only syntax in the library res/ folders so that Debian's aapt (v1) accepts them;
// 3. runs aapt once: app res first, then library res (--auto-add-overlay), R.java for the app package and every
//    library package (--extra-packages, --non-constant-id), resource apk target/resources.ap_;
// 4. writes com/android/tools/test_config.properties for Robolectric into target/test-classes.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class AarResources {
  /**
   * Filled from the arguments before any other step runs; a key given twice keeps its last value.
   */
  static Map<String, String> opt = new HashMap<>();

  public static void main(String[] args) throws Exception {
    // Each argument is split at its first '=', so a value may itself hold '=' (x=a=b gives key x
    // and value a=b); an argument with no '=' makes substring throw.
    for (String a : args) { int i = a.indexOf('='); opt.put(a.substring(0, i), a.substring(i + 1)); }
    Path work = Paths.get(opt.get("work"));
    Path classes = Paths.get(opt.get("classes")), testClasses = Paths.get(opt.get("testClasses"));
    List<Path> mainAars = classpath(opt.get("mainAars")), testAars = classpath(opt.get("testAars"));
    // An AAR listed for both main and test stays only in the main list, so it is unpacked once and
    // its classes land in the main output folder.
    testAars.removeAll(mainAars);
    // The work folder is wiped first so that files unpacked or generated by an earlier run, such
    // as sanitized copies or ids files, cannot leak into this one.
    deleteTree(work);
    Files.createDirectories(work);
    List<Path> libDirs = new ArrayList<>();
    // Only main AARs give resource dirs, assets and packages to the later steps; test AARs
    // contribute only their classes.
    for (Path aar : mainAars) libDirs.add(unpackAar(aar, work.resolve("libs"), classes));
    for (Path aar : testAars) unpackAar(aar, work.resolve("test-libs"), testClasses);

    // --- make library res acceptable to aapt v1 ---
    Map<String, String> macros = new LinkedHashMap<>();
    List<Path> resDirs = new ArrayList<>();
    for (Path d : libDirs) if (Files.isDirectory(d.resolve("res"))) resDirs.add(d.resolve("res"));
    // Library values are rewritten in place inside the unpacked copies with app=false, which also
    // strips public and public-group entries; every macro found goes into the shared map, and a
    // later definition of the same name replaces an earlier one.
    for (Path res : resDirs) for (Path f : valuesFiles(res)) sanitizeValues(f, macros, false);
    // the app's own res: a sanitized copy (public.xml kept)
    Path appRes = work.resolve("app-res");
    if (Files.isDirectory(Paths.get(opt.get("res")))) {
      // The app's res is copied before rewriting so that the source folder itself is never
      // changed; app=true keeps its public declarations.
      copyTree(Paths.get(opt.get("res")), appRes);
      for (Path f : valuesFiles(appRes)) sanitizeValues(f, macros, true);
    }
    List<Path> allRes = new ArrayList<>();
    // App res goes first in the list, and this order is kept in the -S flags below, where aapt
    // lets the first directory holding a resource take precedence over later ones.
    if (Files.isDirectory(appRes)) allRes.add(appRes);
    allRes.addAll(resDirs);
    for (Path res : allRes) {
      // Macros are inlined only after every values file of every dir was scanned, so a reference
      // in one dir can use a macro defined in another.
      if (!macros.isEmpty()) replaceMacros(res, macros);
      // Runs after sanitizeValues has turned <id> tags into <item type="id">, so those count as
      // declarations and are not declared a second time.
      declareReferencedIds(res);
    }

    // --- packages for R classes ---
    String appPackage = opt.get("package");
    LinkedHashSet<String> pkgs = new LinkedHashSet<>();
    for (Path d : libDirs) {
      Path m = d.resolve("AndroidManifest.xml");
      if (!Files.exists(m)) continue;
      // Takes the first package attribute preceded by whitespace in the manifest text; the app's
      // own package is skipped because aapt writes its R anyway, and the set drops duplicates
      // while keeping library order.
      Matcher mm = Pattern.compile("\\spackage=\"([^\"]+)\"").matcher(Files.readString(m));
      if (mm.find() && !mm.group(1).equals(appPackage)) pkgs.add(mm.group(1));
    }

    // --- assets: app assets + library assets ---
    Path assets = work.resolve("assets");
    Files.createDirectories(assets);
    // App assets are copied first and library assets after, with existing files replaced, so a
    // library asset at the same path overwrites the app's.
    if (opt.containsKey("assets") && Files.isDirectory(Paths.get(opt.get("assets")))) copyTree(Paths.get(opt.get("assets")), assets);
    for (Path d : libDirs) if (Files.isDirectory(d.resolve("assets"))) copyTree(d.resolve("assets"), assets);

    // --- android attrs newer than the framework-res.apk we compile against (e.g. android:lStar, API 31) ---
    List<String> includes = new ArrayList<>(List.of("-I", opt.get("framework")));
    // When extraAttrs is set, its small res tree is compiled into a separate apk and added as a
    // second -I, so references to attributes the framework apk lacks can resolve.
    if (opt.containsKey("extraAttrs")) {
      Path extraDir = Paths.get(opt.get("extraAttrs"));
      Path extraApk = work.resolve("android-extra.apk");
      run(List.of(opt.getOrDefault("aapt", "aapt"), "package", "-f", "-x",
          "-M", extraDir.resolve("AndroidManifest.xml").toString(), "-S", extraDir.resolve("res").toString(),
          "-F", extraApk.toString()));
      includes.addAll(List.of("-I", extraApk.toString()));
    }

    Path gen = Paths.get(opt.get("gen"));
    // gen is emptied so that R.java files of packages no longer configured do not survive into the
    // compile.
    deleteTree(gen);
    Files.createDirectories(gen);
    Path apk = Paths.get(opt.get("apk"));
    // -m makes aapt put each R.java under its package path in gen, which the extraPackages and
    // skipR steps below rely on.
    List<String> cmd = new ArrayList<>(List.of(opt.getOrDefault("aapt", "aapt"), "package", "-f", "-m",
        "--auto-add-overlay", "--no-version-vectors",
        "-M", opt.get("manifest"), "-J", gen.toString(), "-F", apk.toString(), "-A", assets.toString()));
    cmd.addAll(includes);
    for (Path r : allRes) cmd.addAll(List.of("-S", r.toString()));
    // R classes of the libraries: rMode=extra-packages -> aapt writes a full R.java (every resource) per library
    // package (~2.7 MB each here); rMode=rtxt (default) -> only the symbols listed in each AAR's R.txt, with the ids
    // aapt assigned (read back from its --output-text-symbols R.txt), like the Android Gradle plugin does.
    boolean rtxt = !"extra-packages".equals(opt.getOrDefault("rMode", "rtxt"));
    // aapt writes its symbol table as R.txt into the work folder, and writeLibraryRClasses reads
    // it right after the run.
    if (rtxt) cmd.addAll(List.of("--output-text-symbols", work.toString()));
    else if (!pkgs.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", pkgs)));
    run(cmd);
    if (rtxt) writeLibraryRClasses(work.resolve("R.txt"), libDirs, appPackage, gen);
    // the app's R under further packages (extraPackages=a:b), the same ids
    Path appR = gen.resolve(appPackage.replace('.', '/')).resolve("R.java");
    // An unset option splits to a single empty string, which the isEmpty check skips; a:b gives
    // two copies, each identical to the app's R except for its package line.
    for (String x : opt.getOrDefault("extraPackages", "").split(":")) {
      if (x.isEmpty()) continue;
      Path out = gen.resolve(x.replace('.', '/')).resolve("R.java");
      Files.createDirectories(out.getParent());
      Files.writeString(out, Files.readString(appR).replaceFirst("package " + Pattern.quote(appPackage) + ";", "package " + x + ";"));
    }
    // library packages whose R class is part of the sources
    for (String x : opt.getOrDefault("skipR", "").split(":"))
      if (!x.isEmpty()) Files.deleteIfExists(gen.resolve(x.replace('.', '/')).resolve("R.java"));

    // --- Robolectric's build-system properties ---
    Path props = testClasses.resolve("com/android/tools/test_config.properties");
    // Absolute paths are written so the properties stay valid whatever the test JVM's working
    // directory is.
    Files.createDirectories(props.getParent());
    Files.writeString(props,
        "android_resource_apk=" + apk.toAbsolutePath() + "\n"
            + "android_merged_manifest=" + Paths.get(opt.get("manifest")).toAbsolutePath() + "\n"
            + "android_merged_assets=" + assets.toAbsolutePath() + "\n"
            + "android_custom_package=" + appPackage + "\n");
    System.out.println("[aar-resources] " + libDirs.size() + " AARs, " + resDirs.size() + " res dirs, "
        + pkgs.size() + " library packages, " + macros.size() + " macros inlined -> " + apk);
  }

  /**
   * Builds one R class per library package that holds only the symbols its AAR's R.txt lists, but
   * with the ids aapt gave the merged app; both files use lines of the form javaType resType name
   * value.
   */
  static void writeLibraryRClasses(Path appRtxt, List<Path> libDirs, String appPackage, Path gen) throws IOException {
    Map<String, String> ids = new HashMap<>();   // "type name" -> full R.txt line of the app
    for (String l : Files.readAllLines(appRtxt)) {
      // The limit of 4 keeps the value whole, so a line like int[] styleable Foo { 0x7f010001,
      // 0x7f010002 } keeps its braces and commas in the fourth field.
      String[] f = l.split(" ", 4);
      // Keyed by resource type and name, such as "id foo", so that a library line carrying its own
      // id finds the app's line for the same resource.
      if (f.length == 4) ids.put(f[1] + " " + f[2], l);
    }
    Map<String, TreeMap<String, TreeSet<String>>> byPkg = new TreeMap<>();   // pkg -> type -> lines
    int missing = 0;
    for (Path d : libDirs) {
      Path rt = d.resolve("R.txt"), m = d.resolve("AndroidManifest.xml");
      if (!Files.exists(rt) || !Files.exists(m)) continue;
      Matcher mm = Pattern.compile("\\spackage=\"([^\"]+)\"").matcher(Files.readString(m));
      // AARs whose manifest has no package, or has the app's own package, are skipped.
      if (!mm.find() || mm.group(1).equals(appPackage)) continue;
      // The package entry is created before any line is read, so a package whose symbols all miss
      // ends up empty and is not written; two AARs with one package share a map, and the sets drop
      // lines both list.
      TreeMap<String, TreeSet<String>> types = byPkg.computeIfAbsent(mm.group(1), k -> new TreeMap<>());
      for (String l : Files.readAllLines(rt)) {
        String[] f = l.split(" ", 4);
        if (f.length < 4) continue;
        String app = ids.get(f[1] + " " + f[2]);
        // Symbols absent from the app's table are counted and left out instead of failing the
        // build.
        if (app == null) { missing++; continue; }
        // The app's line is stored, not the library's, so the printed id is the one aapt assigned:
        // a library line int id foo 0x7f0b0001 with app line int id foo 0x7f0c0012 yields foo =
        // 0x7f0c0012.
        types.computeIfAbsent(f[1], k -> new TreeSet<>()).add(app);
      }
    }
    for (Map.Entry<String, TreeMap<String, TreeSet<String>>> p : byPkg.entrySet()) {
      if (p.getValue().isEmpty()) continue;
      StringBuilder sb = new StringBuilder("/* generated from the AAR's R.txt and aapt's ids */\npackage ")
          .append(p.getKey()).append(";\n\npublic final class R {\n");
      for (Map.Entry<String, TreeSet<String>> t : p.getValue().entrySet()) {
        sb.append("  public static final class ").append(t.getKey()).append(" {\n");
        for (String l : t.getValue()) {
          String[] f = l.split(" ", 4);
          // f[0] is the Java type (int or int[]), f[2] the name and f[3] the value exactly as
          // written in R.txt; the fields are not declared final.
          sb.append("    public static ").append(f[0]).append(' ').append(f[2]).append(" = ").append(f[3]).append(";\n");
        }
        sb.append("  }\n");
      }
      Path out = gen.resolve(p.getKey().replace('.', '/')).resolve("R.java");
      Files.createDirectories(out.getParent());
      Files.writeString(out, sb.append("}\n").toString());
    }
    if (missing > 0) System.out.println("[aar-resources] " + missing + " R.txt symbols of libraries not in the app's table (skipped)");
  }

  /**
   * Reads one path-separator-joined class path from a file and keeps only entries ending in .aar;
   * trim drops the trailing newline, and a missing option or file yields an empty list.
   */
  static List<Path> classpath(String file) throws IOException {
    List<Path> out = new ArrayList<>();
    if (file == null || !Files.exists(Paths.get(file))) return out;
    for (String s : Files.readString(Paths.get(file)).trim().split(File.pathSeparator))
      if (s.endsWith(".aar")) out.add(Paths.get(s));
    return out;
  }

  /** Unzips an AAR to libs/<name>/ and its classes.jar and libs/*.jar into classesDir. */
  static Path unpackAar(Path aar, Path libsDir, Path classesDir) throws IOException {
    // The folder is named after the file without .aar, so foo.aar unpacks to libsDir/foo.
    String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
    Path dir = libsDir.resolve(name);
    unzip(aar, dir);
    List<Path> jars = new ArrayList<>();
    if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
    if (Files.isDirectory(dir.resolve("libs")))
      try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
    // Jar contents all go into the one classes folder, where a later jar overwrites a file of the
    // same path from an earlier one.
    for (Path j : jars) unzip(j, classesDir, true);
    return dir;
  }

  static void unzip(Path zip, Path dest) throws IOException { unzip(zip, dest, false); }

  /** With standins, a class that stubs/ stands in for (stubs/<its path>.java) is left out: the stand-in is the one compiled. */
  static void unzip(Path zip, Path dest, boolean standins) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        // Entry names are resolved and normalized under dest; a name that leaves it, such as ../x,
        // is skipped.
        Path out = dest.resolve(e.getName()).normalize();
        if (!out.startsWith(dest)) continue;
        // stubs is resolved against the working directory: entry a/b/C.class is left out when
        // stubs/a/b/C.java exists.
        if (standins && Files.exists(Paths.get("stubs", e.getName().replaceFirst("\\.class$", ".java")))) continue;
        if (e.isDirectory()) { Files.createDirectories(out); continue; }
        Files.createDirectories(out.getParent());
        // Copies only the current entry's bytes, since ZipInputStream stops reading at the end of
        // each entry; existing files are replaced.
        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /**
   * Collects XML files whose folder name starts with values (values, values-v21, values-night and
   * so on), sorted so that they are handled in a stable order.
   */
  static List<Path> valuesFiles(Path res) throws IOException {
    try (Stream<Path> s = Files.walk(res)) {
      return s.filter(p -> p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml"))
          .sorted().collect(Collectors.toList());
    }
  }

  /** AAPT2-only syntax -> aapt v1: <id name/> -> <item type="id"/>, <macro> removed (inlined later),
   *  duplicate attrs inside one declare-styleable removed, <overlayable>/<staging-public-group>/<public> removed. */
  static void sanitizeValues(Path f, Map<String, String> macros, boolean app) throws Exception {
    // Parses one values file into a DOM, changes only direct children of the root, and writes the
    // file back only when something changed.
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    Document doc = dbf.newDocumentBuilder().parse(f.toFile());
    Element root = doc.getDocumentElement();
    boolean changed = false;
    List<Element> kids = new ArrayList<>();
    // Children are collected first because replaceChild and removeChild would break a walk along
    // the live sibling chain.
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) kids.add((Element) n);
    for (Element e : kids) {
      switch (e.getTagName()) {
        case "id": {
          Element item = doc.createElement("item");
          item.setAttribute("type", "id");
          item.setAttribute("name", e.getAttribute("name"));
          // Any text inside the <id> tag is carried over unchanged.
          item.setTextContent(e.getTextContent());
          root.replaceChild(item, e);
          changed = true;
          break;
        }
        case "dimen":
          // For example, <dimen name="w">50%</dimen> becomes <item type="dimen"
          // name="w">50%</item> with trimmed text; dimens not ending in % stay as they are.
          if (e.getTextContent().trim().endsWith("%")) {   // aapt v1: "Fraction types not allowed" in <dimen>
            Element item = doc.createElement("item");
            item.setAttribute("type", "dimen");
            item.setAttribute("name", e.getAttribute("name"));
            item.setTextContent(e.getTextContent().trim());
            root.replaceChild(item, e);
            changed = true;
          }
          break;
        case "macro":
          // The value is the trimmed text; the tag is removed here, and replaceMacros later puts
          // the value wherever @macro/name appears.
          macros.put(e.getAttribute("name"), e.getTextContent().trim());
          root.removeChild(e);
          changed = true;
          break;
        case "public": case "public-group":
          // The app's copy keeps public and public-group; only library files lose them.
          if (app) break;
          root.removeChild(e);
          changed = true;
          break;
        case "overlayable": case "staging-public-group": case "staging-public-group-final":
          root.removeChild(e);
          changed = true;
          break;
        case "declare-styleable": {
          Set<String> seen = new HashSet<>();
          List<Node> dups = new ArrayList<>();
          for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            Element attr = (Element) n;
            // The first attr of each name in a styleable is kept, and any later one with the same
            // name is collected for removal.
            if (!seen.add(attr.getAttribute("name"))) { dups.add(n); continue; }
            // <attr name="android:x" format="..."/> re-declares a framework attr: aapt v1 says "already defined"
            if (attr.getAttribute("name").startsWith("android:") && (attr.hasAttribute("format") || attr.hasChildNodes())) {
              // Stripping format and all child nodes, such as enum or flag values, turns <attr
              // name="android:textColor" format="color"/> into a plain reference to the framework
              // attr.
              attr.removeAttribute("format");
              while (attr.getFirstChild() != null) attr.removeChild(attr.getFirstChild());
              changed = true;
            }
          }
          for (Node n : dups) e.removeChild(n);
          // Any duplicate removed marks the file as changed.
          changed |= !dups.isEmpty();
          break;
        }
        default:
      }
    }
    if (changed) {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
      // Writes over the same file with utf-8 encoding; files with no change keep their original
      // text.
      t.transform(new DOMSource(doc), new StreamResult(f.toFile()));
    }
  }

  /** aapt v1 rejects @id/x before @+id/x (and public.xml ids only defined in layouts): declare all ids in values. */
  static void declareReferencedIds(Path res) throws Exception {
    // Scans every XML file under res for @id/x and @+id/x, gathers the ids already declared as
    // <item type="id"> in values files, and writes one extra values file declaring the rest; the
    // TreeSet gives that file name order.
    Set<String> referenced = new TreeSet<>(), declared = new HashSet<>();
    // Needs @ directly before id or +id, so framework references such as @android:id/list are not
    // collected.
    Pattern ref = Pattern.compile("@\\+?id/([A-Za-z0-9_.]+)");
    // Both alternatives match only <item> tags with type="id"; the name is then read from the
    // matched tag alone.
    Pattern decl = Pattern.compile("<item\\s[^>]*type=\"id\"[^>]*>|<item\\s[^>]*name=\"[^\"]+\"[^>]*type=\"id\"[^>]*>");
    Pattern name = Pattern.compile("name=\"([^\"]+)\"");
    List<Path> files;
    try (Stream<Path> s = Files.walk(res)) { files = s.filter(x -> x.toString().endsWith(".xml")).collect(Collectors.toList()); }
    for (Path f : files) {
      String txt = Files.readString(f);
      for (Matcher m = ref.matcher(txt); m.find(); ) referenced.add(m.group(1));
      // Only files in a values* folder count as declarations; an @+id in a layout counts only as a
      // reference, so such ids are declared here too.
      if (f.getParent().getFileName().toString().startsWith("values"))
        for (Matcher m = decl.matcher(txt); m.find(); ) { Matcher n = name.matcher(m.group()); if (n.find()) declared.add(n.group(1)); }
    }
    referenced.removeAll(declared);
    // Nothing is written when every reference is already declared.
    if (referenced.isEmpty()) return;
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    for (String id : referenced) sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
    Files.createDirectories(res.resolve("values"));
    // For example, a layout using @id/foo with no <item type="id" name="foo"> anywhere in values
    // gets <item type="id" name="foo"/> in values/zz_aapt1_ids.xml.
    Files.writeString(res.resolve("values/zz_aapt1_ids.xml"), sb.append("</resources>\n").toString());
  }

  static void replaceMacros(Path res, Map<String, String> macros) throws IOException {
    // Replaces @macro/name references in every XML file under res with the macro's text from the
    // shared map.
    Pattern p = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    List<Path> files;
    try (Stream<Path> s = Files.walk(res)) { files = s.filter(x -> x.toString().endsWith(".xml")).collect(Collectors.toList()); }
    for (Path f : files) {
      String txt = Files.readString(f);
      if (!txt.contains("@macro/")) continue;
      // Each pass replaces every reference in the text, and up to 5 passes follow chains such as a
      // macro whose value is @macro/b; a reference still left after that stays as written.
      for (int i = 0; i < 5 && txt.contains("@macro/"); i++) {   // macros may refer to macros
        Matcher m = p.matcher(txt);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
          String v = macros.get(m.group(1));
          // A reference to a name that no values file defined stops the build.
          if (v == null) throw new IllegalStateException("unknown macro " + m.group() + " in " + f);
          // The value is escaped for XML (&, < and the double quote) because it lands inside
          // attribute values or text, so a & b becomes a &amp; b; quoteReplacement keeps $ and
          // backslash literal.
          m.appendReplacement(sb, Matcher.quoteReplacement(v.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")));
        }
        m.appendTail(sb);
        txt = sb.toString();
      }
      // Only files that held @macro/ are rewritten.
      Files.writeString(f, txt);
    }
  }

  /**
   * Runs a command with stderr merged into stdout, echoing the command first and the filtered
   * output after it finishes.
   */
  static void run(List<String> cmd) throws Exception {
    System.out.println("[aar-resources] " + String.join(" ", cmd));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    List<String> out = new ArrayList<>();
    // All output is read before waitFor so that the child cannot block on a full pipe.
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      for (String l; (l = r.readLine()) != null; ) out.add(l);
    }
    int rc = p.waitFor();
    // aapt prints many harmless "ResourceType W ... entry count inconsistent/beyond type entryCount" lines for -I extra attrs
    for (String l : out)
      if (!(l.startsWith("ResourceType W") || l.startsWith("warning: Package not found for resource")
          || l.contains("is not in the default locale") || l.isBlank()))
        System.out.println("  aapt: " + l);
    // A non-zero exit throws only after the output was printed, so aapt's messages appear with the
    // failure.
    if (rc != 0) throw new IllegalStateException("aapt failed, rc=" + rc);
  }

  /**
   * Copies a tree into to, replacing existing files; Files.walk yields a directory before its
   * contents, so each parent exists before its files are copied.
   */
  static void copyTree(Path from, Path to) throws IOException {
    try (Stream<Path> s = Files.walk(from)) {
      for (Path p : (Iterable<Path>) s::iterator) {
        Path t = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(t);
        else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /**
   * Deletes a tree bottom-up: reverse path order puts children before their parents, so each
   * directory is empty when deleted; a missing path does nothing.
   */
  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
    }
  }
}
