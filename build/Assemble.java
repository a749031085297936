/*
 * Assembles the program for Equinox: the project's plug-ins (bundles.txt: id, activator, parts)
 * as directory bundles built from the compiled classes, the non-OSGi libraries wrapped as
 * bundles, and the configuration (config.ini) that installs them with the Eclipse bundles from
 * Maven Central. Run by the build (package phase):
 *   java build/Assemble.java <basedir> <build dir> <runtime class path file>
 * Jars in <build dir>/extra-bundles are installed too.
 * Output: <build dir>/eclipse/{plugins/, configuration/config.ini}; start it with
 *   java -jar <build dir>/eclipse/plugins/org.eclipse.equinox.launcher.jar ...
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.jar.*;
import java.util.regex.*;
import java.util.stream.*;

public class Assemble {

	record BundleDef(String id, String activator, List<String> parts, String host) {}

	record Lib(String id, String requireId, Path jar, Set<String> exports, boolean fragment) {}

	/** Plain jars that Eclipse bundles require under a bundle name of their own. */
	static final Map<String, String> WRAPPED_NAMES = Map.of("batik-css", "org.apache.batik.css", "icu4j", "com.ibm.icu", "antlr-runtime", "org.antlr.runtime");

	/** Libraries that take the stand-ins of their packages' classes (see main). */
	static final Set<String> MERGED = Set.of("org.eclipse.draw2d");

	/**
	 * Plug-ins whose activator lies in a package that another plug-in holds: the activator's class
	 * goes into its own plug-in (which so starts when it is first loaded), and that plug-in exports
	 * its part of the package to the plug-ins that require it (a split package, as Equinox's own).
	 */
	static final Set<String> SPLIT = Set.of("com.velmetia.diagrams.mapping");

	static final Pattern DESC = Pattern.compile("L([A-Za-z_$][\\w/$]*);");

	/**
	 * Calls of the 2007 uploads (EMF Transaction 1.1, GEF 3.2, EMF Edit UI 2.3) to platform members
	 * that have since moved: owner, method, the owner that holds it now. The assembly points those
	 * calls at their current place; the libraries stay as served otherwise.
	 */
	static final String[][] MOVED = { { "org/eclipse/core/runtime/Platform", "getJobManager", "org/eclipse/core/runtime/jobs/Job" } };

	/**
	 * Platform classes that those uploads name and that are gone: the class, the one that takes
	 * its place. JFace's Assert moved to the runtime with the same methods; TableTreeViewer is
	 * replaced by TreeViewer, whose case the viewer refresh of EMF Edit UI checks before it.
	 */
	static final String[][] RENAMED = { { "org/eclipse/jface/util/Assert", "org/eclipse/core/runtime/Assert" },
			{ "org/eclipse/jface/viewers/TableTreeViewer", "org/eclipse/jface/viewers/TreeViewer" } };

	public static void main(String[] args) throws Exception {
		Path base = Paths.get(args[0]), build = Paths.get(args[1]);
		Path classes = build.resolve("classes"), out = build.resolve("eclipse"), plugins = out.resolve("plugins");
		deleteTree(out);
		Files.createDirectories(plugins);

		// the plug-ins and the parts they are built from
		List<BundleDef> defs = new ArrayList<>();
		Map<String, BundleDef> byPart = new HashMap<>();
		for (String line : Files.readAllLines(base.resolve("bundles.txt"))) {
			line = line.strip();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\s*\\|\\s*");
			String host = f.length > 3 ? f[3] : null;
			BundleDef d = new BundleDef(f[0], f[1].equals("-") ? null : f[1], List.of(f[2].split("\\s+")), host);
			defs.add(d);
			d.parts().forEach(p -> byPart.put(p, d));
		}

		// top-level class name -> part, from the parts' sources
		Map<String, String> partOfClass = new HashMap<>();
		// a part may also be a folder of the stand-ins (stubs/<package path>): it takes their classes
		// from the plug-in of all stand-ins, so the longer names come last
		for (String part : byPart.keySet().stream().sorted(Comparator.comparing(String::length)).toList()) {
			Path root = part.startsWith("stubs") ? base.resolve(part) : base.resolve(part).resolve("src/main/java");
			Path names = part.startsWith("stubs") ? base.resolve("stubs") : root;
			if (!Files.isDirectory(root)) continue;
			try (Stream<Path> s = Files.walk(root)) {
				s.filter(p -> p.toString().endsWith(".java")).forEach(p -> {
					String rel = names.relativize(p).toString();
					partOfClass.put(rel.substring(0, rel.length() - 5).replace(File.separatorChar, '/'), part);
				});
			}
		}

		// the compiled classes of each package, and the bundle that holds most of them
		Map<String, List<Path>> classesOfPackage = new TreeMap<>();
		Map<String, Map<String, Integer>> votes = new HashMap<>();
		try (Stream<Path> s = Files.walk(classes)) {
			for (Path p : (Iterable<Path>) s.filter(p -> p.toString().endsWith(".class"))::iterator) {
				String rel = classes.relativize(p).toString().replace(File.separatorChar, '/');
				String top = rel.substring(0, rel.length() - 6).replaceAll("\\$.*", "");
				String part = partOfClass.get(top);
				if (part == null) continue; // not the project's (e.g. the unpacked JDT debug model)
				String pkg = top.contains("/") ? top.substring(0, top.lastIndexOf('/')) : "";
				classesOfPackage.computeIfAbsent(pkg, k -> new ArrayList<>()).add(p);
				votes.computeIfAbsent(pkg, k -> new HashMap<>()).merge(byPart.get(part).id(), 1, Integer::sum);
			}
		}
		Map<String, String> ownerOfPackage = new HashMap<>();
		votes.forEach((pkg, v) -> ownerOfPackage.put(pkg, Collections.max(v.entrySet(), Map.Entry.comparingByValue()).getKey()));

		// the libraries: Eclipse bundles as they are, other jars wrapped
		List<Lib> libs = new ArrayList<>();
		Map<String, Set<String>> exporters = new HashMap<>();
		Path osgi = null;
		Set<String> seen = new HashSet<>();
		List<String> entries = new ArrayList<>(List.of(Files.readString(Paths.get(args[2])).strip().split(File.pathSeparator)));
		Path extra = build.resolve("extra-bundles");
		if (Files.isDirectory(extra))
			try (Stream<Path> s = Files.list(extra)) {
				s.map(Path::toString).sorted().forEach(entries::add);
			}
		for (String entry : entries) {
			Path jar = Paths.get(entry);
			if (!entry.endsWith(".jar") || !Files.isRegularFile(jar)) continue;
			Lib lib = library(jar, plugins);
			if (lib == null || !seen.add(lib.id() + "_" + lib.jar().getFileName())) continue;
			if (lib.id().equals("org.eclipse.osgi")) osgi = jar;
			libs.add(lib);
		}
		// the stand-ins of the old Draw2D upload's classes (stubs/org/eclipse/draw2d) are written into
		// it: its own classes and the project's must see one Point, Shape..., which a package split
		// between two plug-ins doesn't give
		for (int i = 0; i < libs.size(); i++) {
			Lib lib = libs.get(i);
			if (!MERGED.contains(lib.id())) continue;
			Map<String, byte[]> merged = new TreeMap<>();
			for (String pkg : lib.exports()) {
				String folder = pkg.replace('.', '/');
				List<Path> inPackage = classesOfPackage.getOrDefault(folder, List.of());
				Map<String, Path> stubs = new TreeMap<>();
				for (Path c : inPackage) {
					String rel = classes.relativize(c).toString().replace(File.separatorChar, '/');
					if ("stubs".equals(partOfClass.get(rel.substring(0, rel.length() - 6).replaceAll("\\$.*", ""))))
						stubs.put(rel, c);
				}
				// a package of the stand-ins alone leaves their plug-in
				if (!stubs.isEmpty() && stubs.size() == inPackage.size()) {
					for (Map.Entry<String, Path> e : stubs.entrySet())
						merged.put(e.getKey(), Files.readAllBytes(e.getValue()));
					ownerOfPackage.remove(folder);
				}
			}
			Path copy = plugins.resolve(lib.id() + "_" + lib.jar().getFileName());
			Path source = lib.jar().equals(copy) ? Files.copy(copy, plugins.resolve("original.jar"), StandardCopyOption.REPLACE_EXISTING) : lib.jar();
			try (JarFile j = new JarFile(source.toFile())) {
				writeJar(j, copy, merged);
			}
			Files.deleteIfExists(plugins.resolve("original.jar"));
			libs.set(i, new Lib(lib.id(), lib.requireId(), copy, lib.exports(), lib.fragment()));
		}
		// API jars whose packages the framework itself exports are left out: they would split them
		Set<String> framework = libs.stream().filter(l -> l.id().equals("org.eclipse.osgi")).findFirst().get().exports();
		libs.removeIf(l -> !l.id().equals("org.eclipse.osgi") && !l.exports().isEmpty() && framework.containsAll(l.exports()));
		for (Lib lib : libs)
			for (String pkg : lib.exports())
				if (lib.id().equals("org.eclipse.osgi") || !framework.contains(pkg))
					exporters.computeIfAbsent(pkg, k -> new TreeSet<>()).add(lib.requireId());
		ownerOfPackage.forEach((pkg, id) -> exporters.computeIfAbsent(pkg.replace('/', '.'), k -> new TreeSet<>()).add(id));
		Map<String, String> splitActivators = new HashMap<>();
		for (BundleDef d : defs)
			if (SPLIT.contains(d.id())) {
				splitActivators.put(d.activator().replace('.', '/'), d.id());
				exporters.get(d.activator().substring(0, d.activator().lastIndexOf('.'))).add(d.id());
			}

		// the project's bundles
		for (BundleDef d : defs) {
			Path dir = plugins.resolve(d.id());
			Files.createDirectories(dir);
			Set<String> own = new TreeSet<>(), required = new TreeSet<>();
			for (Map.Entry<String, String> e : ownerOfPackage.entrySet()) {
				boolean split = SPLIT.contains(d.id()) && d.activator().replaceAll("\\.[^.]*$", "").equals(e.getKey().replace('/', '.'));
				if (!e.getValue().equals(d.id()) && !split) continue;
				own.add(e.getKey().replace('/', '.') + (split ? ";split=activator;mandatory:=split" : ""));
				for (Path c : classesOfPackage.get(e.getKey())) {
					String top = classes.relativize(c).toString().replace(File.separatorChar, '/').replaceAll("(\\$.*)?\\.class$", "");
					if (!d.id().equals(splitActivators.getOrDefault(top, e.getValue()))) continue;
					Path target = dir.resolve(classes.relativize(c).toString());
					Files.createDirectories(target.getParent());
					Files.copy(c, target, StandardCopyOption.REPLACE_EXISTING);
					for (String pkg : referencedPackages(c))
						for (String exporter : exporters.getOrDefault(pkg, Set.of()))
							if (!exporter.equals(d.id())) required.add(exporter);
				}
			}
			Path resources = base.resolve(d.parts().get(0)).resolve("plugin");
			if (Files.isDirectory(resources)) copyTree(resources, dir);
			if (d.host() != null) required.remove(d.host());
			Manifest m = new Manifest();
			Attributes a = m.getMainAttributes();
			a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
			a.putValue("Bundle-ManifestVersion", "2");
			a.putValue("Bundle-SymbolicName", d.id() + (Files.exists(dir.resolve("plugin.xml")) ? ";singleton:=true" : ""));
			a.putValue("Bundle-Name", d.id());
			a.putValue("Bundle-Version", "1.0.0");
			if (d.host() != null) a.putValue("Fragment-Host", d.host());
			if (d.activator() != null && Files.exists(dir.resolve(d.activator().replace('.', '/') + ".class")))
				a.putValue("Bundle-Activator", d.activator());
			a.putValue("Bundle-ActivationPolicy", "lazy");
			a.putValue("Bundle-ClassPath", ".");
			if (!own.isEmpty()) a.putValue("Export-Package", String.join(",", own));
			if (!required.isEmpty())
				a.putValue("Require-Bundle", required.stream().map(r -> r + ";resolution:=optional").collect(Collectors.joining(",")));
			a.putValue("DynamicImport-Package", "*");
			Files.createDirectories(dir.resolve("META-INF"));
			try (OutputStream o = Files.newOutputStream(dir.resolve("META-INF/MANIFEST.MF"))) {
				m.write(o);
			}
		}

		// the launcher (with its native part, for the splash screen) finds the framework and the
		// configuration beside it: <out>/plugins/org.eclipse.equinox.launcher.jar
		Files.copy(osgi, plugins.resolve("org.eclipse.osgi_" + version(osgi) + ".jar"), StandardCopyOption.REPLACE_EXISTING);
		for (Lib lib : libs) {
			if (lib.id().equals("org.eclipse.equinox.launcher"))
				Files.copy(lib.jar(), plugins.resolve("org.eclipse.equinox.launcher.jar"), StandardCopyOption.REPLACE_EXISTING);
			else if (lib.id().startsWith("org.eclipse.equinox.launcher."))
				unzip(lib.jar(), plugins.resolve(lib.id() + "_" + version(lib.jar())));
			// the framework's extension beside it, where the launcher finds what osgi.framework.extensions names
			else if (lib.id().equals("org.eclipse.osgi.compatibility.state"))
				Files.copy(lib.jar(), plugins.resolve(lib.id() + "_" + version(lib.jar()) + ".jar"), StandardCopyOption.REPLACE_EXISTING);
		}
		libs.removeIf(lib -> lib.id().startsWith("org.eclipse.equinox.launcher"));

		// the configuration
		Map<String, String> start = Map.of("org.eclipse.equinox.common", "@2:start", "org.apache.felix.scr", "@2:start",
				"org.eclipse.equinox.event", "@2:start", "org.eclipse.core.runtime", "@start");
		List<String> bundles = new ArrayList<>();
		for (Lib lib : libs) {
			// the framework itself, and its extension, which the framework installs (osgi.framework.extensions)
			if (lib.id().equals("org.eclipse.osgi") || lib.id().equals("org.eclipse.osgi.compatibility.state")) continue;
			bundles.add("reference:file:" + lib.jar().toAbsolutePath() + (lib.fragment() ? "" : start.getOrDefault(lib.id(), "")));
		}
		// the program's plug-ins start lazily, when their classes are first loaded
		for (BundleDef d : defs)
			bundles.add("reference:file:" + plugins.resolve(d.id()).toAbsolutePath() + "/");
		Path conf = out.resolve("configuration");
		Files.createDirectories(conf);
		Files.writeString(conf.resolve("config.ini"), String.join("\n",
				"osgi.bundles=" + String.join(",\\\n  ", bundles),
				"osgi.bundles.defaultStartLevel=4",
				"osgi.framework.extensions=org.eclipse.osgi.compatibility.state",
				"osgi.compatibility.bootdelegation=true",
				"eclipse.product=com.velmetia.umllab.branding.product",
				"osgi.splashPath=platform:/base/plugins/com.velmetia.umllab.branding",
				"osgi.instance.area.default=@user.home/umllab-workspace",
				"") + "\n");
	}

	/** The library as a bundle: an OSGi jar as it is, another jar wrapped in a generated bundle. */
	static Lib library(Path jar, Path plugins) throws IOException {
		try (JarFile j = new JarFile(jar.toFile())) {
			Manifest m = j.getManifest();
			Attributes a = m == null ? null : m.getMainAttributes();
			String bsn = a == null ? null : a.getValue("Bundle-SymbolicName");
			if (bsn != null) {
				String id = bsn.split(";")[0].strip();
				if (jar.getFileName().toString().matches(".*-v200\\d+\\.jar")) jar = retarget(j, jar, plugins.resolve(id + "_" + jar.getFileName()));
				String host = a.getValue("Fragment-Host");
				Set<String> exports = new TreeSet<>();
				for (String clause : splitHeader(a.getValue("Export-Package")))
					for (String pkg : clause.split(";")) {
						pkg = pkg.strip();
						if (pkg.contains("=")) break;
						exports.add(pkg);
					}
				// a fragment's packages come through its host
				return new Lib(id, host != null ? host.split(";")[0].strip() : id, jar, exports, host != null);
			}
			// a plain jar: a bundle of its own that exports its packages with the jar's version
			String name = jar.getFileName().toString().replaceFirst("\\.jar$", "");
			Matcher v = Pattern.compile("^(.*?)-(\\d+(?:\\.\\d+){0,2})([.-].*)?$").matcher(name);
			String artifact = v.matches() ? v.group(1) : name, version = v.matches() ? v.group(2) : "0.0.0";
			String id = WRAPPED_NAMES.getOrDefault(artifact, "lib." + artifact);
			Set<String> exports = j.stream().map(JarEntry::getName).filter(n -> n.endsWith(".class") && n.contains("/"))
					.map(n -> n.substring(0, n.lastIndexOf('/')).replace('/', '.')).filter(p -> !p.startsWith("META-INF"))
					.collect(Collectors.toCollection(TreeSet::new));
			if (exports.isEmpty()) return null;
			Path dir = plugins.resolve(id);
			Files.createDirectories(dir.resolve("META-INF"));
			Files.copy(jar, dir.resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
			Manifest w = new Manifest();
			Attributes wa = w.getMainAttributes();
			wa.put(Attributes.Name.MANIFEST_VERSION, "1.0");
			wa.putValue("Bundle-ManifestVersion", "2");
			wa.putValue("Bundle-SymbolicName", id);
			wa.putValue("Bundle-Version", version);
			wa.putValue("Bundle-ClassPath", jar.getFileName().toString());
			wa.putValue("Export-Package", exports.stream().map(p -> p + ";version=\"" + version + "\"").collect(Collectors.joining(",")));
			wa.putValue("DynamicImport-Package", "*");
			try (OutputStream o = Files.newOutputStream(dir.resolve("META-INF/MANIFEST.MF"))) {
				w.write(o);
			}
			return new Lib(id, id, dir.toAbsolutePath(), exports, false);
		}
	}

	/** A copy of the jar (at copy) whose calls to moved members (MOVED) go to their current owner; the jar itself where it has none. */
	static Path retarget(JarFile j, Path jar, Path copy) throws IOException {
		Map<String, byte[]> changed = new HashMap<>();
		for (JarEntry e : Collections.list(j.entries()))
			if (e.getName().endsWith(".class"))
				try (InputStream in = j.getInputStream(e)) {
					byte[] b = retarget(in.readAllBytes());
					if (b != null) changed.put(e.getName(), b);
				}
		if (changed.isEmpty()) return jar;
		writeJar(j, copy, changed);
		return copy;
	}

	/** Writes the jar's entries to copy, each changed one (by name) with its new content, and then the changed ones the jar lacks. */
	static void writeJar(JarFile j, Path copy, Map<String, byte[]> changed) throws IOException {
		Set<String> written = new HashSet<>();
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(copy))) {
			for (JarEntry e : Collections.list(j.entries())) {
				// the signature no longer matches the changed classes
				if (e.getName().matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) continue;
				out.putNextEntry(new JarEntry(e.getName()));
				written.add(e.getName());
				try (InputStream in = j.getInputStream(e)) {
					out.write(changed.containsKey(e.getName()) ? changed.get(e.getName()) : in.readAllBytes());
				}
			}
			for (Map.Entry<String, byte[]> e : changed.entrySet())
				if (!written.contains(e.getKey())) {
					out.putNextEntry(new JarEntry(e.getKey()));
					out.write(e.getValue());
				}
		}
	}

	/** The class file with its references to moved members pointed at their current place, or null where it has none. */
	static byte[] retarget(byte[] b) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
		in.skipBytes(8);
		int count = in.readUnsignedShort();
		int[] tag = new int[count], offset = new int[count], a = new int[count], c = new int[count];
		String[] utf = new String[count];
		for (int i = 1; i < count; i++) {
			offset[i] = b.length - in.available();
			tag[i] = in.readUnsignedByte();
			switch (tag[i]) {
			case 1 -> utf[i] = in.readUTF();
			case 7, 8, 16, 19, 20 -> a[i] = in.readUnsignedShort();
			case 9, 10, 11, 12, 17, 18 -> { a[i] = in.readUnsignedShort(); c[i] = in.readUnsignedShort(); }
			case 3, 4 -> in.readInt();
			case 15 -> { in.readUnsignedByte(); in.readUnsignedShort(); }
			case 5, 6 -> { in.readLong(); i++; }
			default -> throw new IOException("bad constant pool tag " + tag[i]);
			}
		}
		int end = b.length - in.available();
		boolean changed = false;
		// methods whose owner moved: their reference names a new class entry, added at the end
		List<String> added = new ArrayList<>();
		for (int i = 1; i < count; i++) {
			if (tag[i] != 10) continue;
			for (String[] m : MOVED)
				if (m[0].equals(utf[a[a[i]]]) && m[1].equals(utf[a[c[i]]])) {
					int cls = added.indexOf(m[2]);
					if (cls < 0) {
						added.add(m[2]);
						cls = added.size() - 1;
					}
					a[i] = count + 2 * cls + 1;
					changed = true;
				}
		}
		// classes that are gone: their names, also inside descriptors, are replaced
		for (int i = 1; i < count; i++)
			if (utf[i] != null)
				for (String[] r : RENAMED)
					if (utf[i].contains(r[0])) {
						utf[i] = utf[i].replace(r[0], r[1]);
						changed = true;
					}
		if (!changed) return null;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(b, 0, 8);
		out.writeShort(count + 2 * added.size());
		for (int i = 1; i < count; i++) {
			if (tag[i] == 0) continue; // the second slot of a long or double
			int next = i + 1 < count ? offset[i + 1] : end;
			if (tag[i] == 1) {
				out.writeByte(1);
				out.writeUTF(utf[i]);
			} else if (tag[i] == 10) {
				out.writeByte(10);
				out.writeShort(a[i]);
				out.writeShort(c[i]);
			} else {
				if (tag[i] == 5 || tag[i] == 6) next = i + 2 < count ? offset[i + 2] : end;
				out.write(b, offset[i], next - offset[i]);
			}
		}
		for (int k = 0; k < added.size(); k++) {
			out.writeByte(1);
			out.writeUTF(added.get(k));
			out.writeByte(7);
			out.writeShort(count + 2 * k);
		}
		out.write(b, end, b.length - end);
		return bytes.toByteArray();
	}

	/** Splits a manifest header at the commas that are not inside quotes. */
	static List<String> splitHeader(String header) {
		List<String> parts = new ArrayList<>();
		if (header == null) return parts;
		StringBuilder b = new StringBuilder();
		boolean quoted = false;
		for (char c : header.toCharArray()) {
			if (c == '"') quoted = !quoted;
			if (c == ',' && !quoted) {
				parts.add(b.toString());
				b.setLength(0);
			} else b.append(c);
		}
		parts.add(b.toString());
		return parts;
	}

	/** The packages a class file names in its constant pool (classes and type descriptors). */
	static Set<String> referencedPackages(Path classFile) throws IOException {
		Set<String> pkgs = new HashSet<>();
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(classFile)))) {
			in.readInt();
			in.readUnsignedShort();
			in.readUnsignedShort();
			int count = in.readUnsignedShort();
			String[] utf = new String[count];
			List<Integer> classRefs = new ArrayList<>();
			for (int i = 1; i < count; i++) {
				int tag = in.readUnsignedByte();
				switch (tag) {
				case 1 -> utf[i] = in.readUTF();
				case 7 -> classRefs.add(in.readUnsignedShort());
				case 8, 16, 19, 20 -> in.readUnsignedShort();
				case 3, 4, 9, 10, 11, 12, 17, 18 -> in.readInt();
				case 15 -> { in.readUnsignedByte(); in.readUnsignedShort(); }
				case 5, 6 -> { in.readLong(); i++; }
				default -> throw new IOException("bad constant pool tag " + tag + " in " + classFile);
				}
			}
			for (int r : classRefs) {
				String n = utf[r];
				if (n == null) continue;
				if (n.startsWith("[")) addDescriptors(n, pkgs);
				else if (n.contains("/")) pkgs.add(n.substring(0, n.lastIndexOf('/')).replace('/', '.'));
			}
			for (String s : utf)
				if (s != null && s.indexOf(';') > 0) addDescriptors(s, pkgs);
		}
		return pkgs;
	}

	static void addDescriptors(String s, Set<String> pkgs) {
		Matcher m = DESC.matcher(s);
		while (m.find()) {
			String n = m.group(1);
			if (n.contains("/")) pkgs.add(n.substring(0, n.lastIndexOf('/')).replace('/', '.'));
		}
	}

	static String version(Path jar) throws IOException {
		try (JarFile j = new JarFile(jar.toFile())) {
			return j.getManifest().getMainAttributes().getValue("Bundle-Version");
		}
	}

	static void unzip(Path jar, Path to) throws IOException {
		try (JarFile j = new JarFile(jar.toFile())) {
			for (JarEntry e : Collections.list(j.entries())) {
				Path t = to.resolve(e.getName());
				if (e.isDirectory()) continue;
				Files.createDirectories(t.getParent());
				try (InputStream in = j.getInputStream(e)) {
					Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> s = Files.walk(from)) {
			for (Path p : (Iterable<Path>) s::iterator) {
				Path t = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(t);
				else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	static void deleteTree(Path p) throws IOException {
		if (!Files.exists(p)) return;
		try (Stream<Path> s = Files.walk(p)) {
			for (Path q : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(q);
		}
	}
}
