package com.velmetia.codegen.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velmetia.umllab.intro.ProbeBundle;

/**
 * Generates Java code in the assembled program (target/eclipse) through GenerateJavaApplication,
 * which a bundle of the tests adds to the program: the Java templates that the generator's
 * plug-in contributes, found through the template provider extension point and expanded for a
 * model.
 */
class GenerateJavaIT {

	@TempDir
	Path tmp;

	@Test
	void modelGivesOneJavaFileForEachClassifierInItsPackageFolder() throws Exception {
		String out = run("workspace");
		assertTrue(out.contains("entry template: java/Model/start"), out);
		// the template update translated the Java templates, where UML's primitive types are Xtend's (a name is a String)
		assertFalse(out.contains("No classhandler found for type 'null'"), out);
		// the recursive javaPackage's body, reused by each use of packageName, is recorded once, the
		// layout node of the EXPAND over the owned types leads to the dispatch of its four candidates,
		// and a list literal (importLines' {}) is searched through its elements
		assertFalse(out.contains("Already inserted") || out.contains("Key already exists") || out.contains("An internal error occurred"), out);
		Path orders = tmp.resolve("workspace/shop/src/orders");
		// the program's output leaves the indentation to the code formatter run after generating
		assertEquals("package orders;\n\npublic class Order implements Priced {\n\npublic String customer;\n\npublic int amount;\n\n"
				+ "public void ship(String address) {\n}\n}\n", Files.readString(orders.resolve("Order.java")), out);
		assertEquals("package orders;\n\npublic interface Priced {\n\nint price();\n}\n", Files.readString(orders.resolve("Priced.java")));
		assertEquals("package orders;\n\npublic enum State {\nOPEN, SHIPPED\n}\n", Files.readString(orders.resolve("State.java")));
		try (Stream<Path> files = Files.list(orders)) {
			assertEquals(3, files.count());
		}
		assertTrue(out.contains("generated files: 3"), out);
		// saving the code writing information tells the code details listener, which stores the layout that the
		// program's preserver kept of the generated files and copies it beside the model (a zipped layout store)
		assertTrue(out.contains("code writing listeners: CodeDetailsListener\n") && out.contains("code details: true"), out);
		try (java.util.zip.ZipFile details = new java.util.zip.ZipFile(tmp.resolve("workspace/shop/shop.codeDetails").toFile())) {
			String store = new String(details.getInputStream(details.entries().nextElement()).readAllBytes());
			assertTrue(store.contains("/shop/src/orders/Order.java") && store.contains("/shop/src/orders/State.java"), store);
		}
	}

	@Test
	void modelOfTwoPackagesGivesJavaThatCompiles() throws Exception {
		String out = run("pantry");
		assertTrue(out.contains("generated files: 2"), out);
		// the JDK's compiler reads the generated files: Shelf imports flour's Sack and the List of its
		// spares, Sack's operation returns a value, the parameter without a type is an Object, and the
		// nested class is in Shelf
		Path src = tmp.resolve("workspace/shop/src");
		List<Path> files;
		try (Stream<Path> walk = Files.walk(src)) {
			files = walk.filter(f -> f.toString().endsWith(".java")).toList();
		}
		String errors = ProbeBundle.compileErrors(files, tmp.resolve("classes"));
		assertNull(errors, errors + "\n" + Files.readString(src.resolve("pantry/shelves/Shelf.java")) + out);
		assertTrue(Files.exists(tmp.resolve("classes/pantry/shelves/Shelf$Board.class")), out);
		// Sack's operation that returns one Integer returns an int, those that return many a list of
		// Shelves and of boxed Integers, with their default value null; the list and Shelf are imported
		// as Shelf's attributes import theirs
		assertEquals("package pantry.flour;\n\nimport pantry.shelves.Shelf;\nimport java.util.List;\npublic class Sack {\n\n"
				+ "public int weigh() {\nreturn 0;\n}\n\npublic List<Shelf> shelves() {\nreturn null;\n}\n\n"
				+ "public List<Integer> counts() {\nreturn null;\n}\n}\n", Files.readString(tmp.resolve("workspace/shop/src/pantry/flour/Sack.java")), out);
	}

	@Test
	void savingTheModelRunsTheCodeOnSaveHandlerWhichTheLicenceChecksStop() throws Exception {
		String out = run("save");
		assertTrue(out.lines().anyMatch(l -> l.startsWith("save participants:") && l.contains(" CodeOnSaveHandler")), out);
		assertTrue(out.contains("files after saving: 0"), out);
		// behind the handler's licence check: the model's generator, set to generate on save, refuses too
		assertTrue(out.contains("generator on save: RoundtripGenerator\ngenerates on save: true\n"), out);
		assertTrue(out.contains("generation: No license for Code Generation available."), out);
		// behind them, the handler's generation writes the model's files, and again with the attribute added before the next save
		String order = "package orders;\n\npublic class Order implements Priced {\n\npublic String customer;\n\npublic int amount;\n\n";
		assertTrue(out.contains("after saving:\n" + order + "public void ship(String address) {\n}\n}\n"), out);
		assertTrue(out.contains("after saving again:\n" + order + "public String note;\n\npublic void ship(String address) {\n}\n}\n"), out);
	}

	@Test
	void modelWithoutTargetFolderGivesNoFile() throws Exception {
		Path model = tmp.resolve("outside/shop.uml");
		String out = run(model.toString());
		assertTrue(out.contains("generated files: 0"), out);
		try (Stream<Path> files = Files.walk(tmp)) {
			assertFalse(files.anyMatch(p -> p.toString().endsWith(".java")), out);
		}
	}

	@Test
	void workspaceModelWithoutTargetFolderGeneratesIntoItsProjectsGeneratedFolder() throws Exception {
		String out = run("unset");
		assertTrue(out.contains("generated files: 3"), out);
		assertTrue(Files.readString(tmp.resolve("workspace/shop/generated/orders/State.java")).startsWith("package orders;"), out);
	}

	@Test
	void templateThatDoesNotParseEndsTheTemplateUpdateWithAnError() throws Exception {
		String out = run("workspace", "«DEFINE broken FOR uml::Class»«FOREACH ownedAttribute AS a»«ENDDEFINE»");
		assertTrue(out.contains("Error updating templates: mismatched input 'ENDDEFINE' expecting 'ENDFOREACH' on line 1"), out);
		assertFalse(out.contains("Application error"), out);
	}

	@Test
	void aStoredCodeResultThatThePreserverRendersLongerKeepsItsRegionOverTheRenderedText() throws Exception {
		String out = run("stored");
		assertTrue(out.contains("stored code region: 0, 4"), out);
	}

	@Test
	void theLeftOutTextOfLoopValuesThatTheLayoutLacksGetsNoRegion() throws Exception {
		String out = run("skipped");
		assertTrue(out.contains("skipped values: \"\", regions: 0"), out);
	}

	@Test
	void aResetOutputRunsAgainWithoutTheCancelledRunsExpand() throws Exception {
		String out = run("rerun");
		assertTrue(out.contains("regions after the rerun: 1"), out);
	}

	private String run(String where) throws Exception {
		return run(where, null);
	}

	/**
	 * @param brokenTemplate the text of a template java/Broken.xpt that the test bundle also
	 *            contributes, or null
	 */
	private String run(String where, String brokenTemplate) throws Exception {
		Path eclipse = Paths.get(System.getProperty("eclipse.home", "target/eclipse")).toAbsolutePath();
		Path configuration = Files.createDirectories(tmp.resolve("configuration"));
		Properties config = new Properties();
		try (InputStream in = Files.newInputStream(eclipse.resolve("configuration/config.ini"))) {
			config.load(in);
		}
		config.setProperty("osgi.bundles", config.getProperty("osgi.bundles") + ",reference:file:" + testBundle(brokenTemplate));
		try (OutputStream o = Files.newOutputStream(configuration.resolve("config.ini"))) {
			config.store(o, null);
		}
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-jar", eclipse.resolve("plugins/org.eclipse.equinox.launcher.jar").toString(), "-configuration",
				configuration.toString(), "-data", tmp.resolve("workspace").toString(), "-consoleLog", "-application",
				"com.velmetia.codegen.tests.generate", where));
		Path output = tmp.resolve("out.txt");
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile()).start();
		assertTrue(process.waitFor(180, TimeUnit.SECONDS), "the program did not end");
		// the console, then the workspace's log
		Path log = tmp.resolve("workspace/.metadata/.log");
		return Files.readString(output) + "\nexit value " + process.exitValue() + "\n" + (Files.exists(log) ? Files.readString(log) : "");
	}

	/**
	 * The bundle that runs GenerateJavaApplication: its class, its application and a manifest
	 * that reaches the program's packages.
	 */
	private Path testBundle(String brokenTemplate) throws Exception {
		Path bundle = tmp.resolve("com.velmetia.codegen.tests");
		Path classes = Paths.get(GenerateJavaApplication.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path pkg = Paths.get(GenerateJavaApplication.class.getPackageName().replace('.', '/'));
		Files.createDirectories(bundle.resolve(pkg));
		try (Stream<Path> files = Files.list(classes.resolve(pkg))) {
			for (Path c : (Iterable<Path>) files.filter(f -> f.getFileName().toString().startsWith("GenerateJavaApplication"))::iterator) {
				Files.copy(c, bundle.resolve(pkg).resolve(c.getFileName().toString()));
			}
		}
		Files.createDirectories(bundle.resolve("META-INF"));
		Files.writeString(bundle.resolve("META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
				+ "Bundle-SymbolicName: com.velmetia.codegen.tests;singleton:=true\nBundle-Version: 1.0.0\n"
				+ "Require-Bundle: org.eclipse.core.runtime,org.eclipse.equinox.app\nDynamicImport-Package: *\n");
		String templates = "";
		if (brokenTemplate != null) {
			Files.createDirectories(bundle.resolve("java"));
			Files.writeString(bundle.resolve("java/Broken.xpt"), brokenTemplate);
			templates = "   <extension point=\"com.velmetia.codegen.oaw.templateProvider\"><templateFolder folder=\"/\"/></extension>\n";
		}
		Files.writeString(bundle.resolve("plugin.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plugin>\n"
				+ "   <extension id=\"generate\" point=\"org.eclipse.core.runtime.applications\">\n"
				+ "      <application><run class=\"" + GenerateJavaApplication.class.getName() + "\"/></application>\n"
				+ "   </extension>\n" + templates + "</plugin>\n");
		return bundle;
	}
}
