package com.velmetia.templateworkbench.tests;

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

/**
 * Starts the assembled program (target/eclipse; under Xvfb when no display is set, as the copy
 * operation posts the opening of an editor to the display) with TemplateWorkbenchApplication,
 * which a bundle of the tests adds: a language project made by the language wizard's operations,
 * then a template redefined into it by the code style wizard's copy operation.
 */
class TemplateWorkbenchIT {

	@TempDir
	Path tmp;

	@Test
	void languageProjectHasTheTemplateNaturesAndACopyOfTheRedefinedTemplates() throws Exception {
		String out = run(null);
		assertTrue(out.contains("languages: java\n"), out);
		assertTrue(out.contains("nature: com.velmetia.umllab.templateworkbench.languageNature (enabled, com.velmetia.obf.plugin.TemplateProjectNature)"), out);
		assertTrue(out.contains("nature: org.eclipse.jdt.core.javanature (enabled"), out);
		// it builds: the plug-in development builders find the platform admin service of the framework extension
		assertTrue(out.contains("build: done\n"), out);
		assertTrue(out.contains("--- templates/java/Java.xpt\n«IMPORT uml»\n\n«EXTENSION Utility»\n\n«DEFINE start FOR Model»\n"), out);
		// the copy, in the style's folder: the style's imports and extensions, then each definition,
		// its style parameter typed by the style's stereotype, with its body, whose unqualified
		// expansions name the template they come from
		assertTrue(out.contains("--- templates/java/order/Field.xpt\n«IMPORT uml»\n«IMPORT UMLLabProfile»\n«IMPORT orderStyle»\n"
				+ "«IMPORT java::standard»\n\n«EXTENSION Utility»\n\n\n"
				+ "«DEFINE field (OrderStyledElement style) FOR Property»\n«EXPAND java::standard::Field::type(style)» «name»;\n«ENDDEFINE»\n\n"
				+ "«DEFINE type (OrderStyledElement style) FOR Property»«type.name»«ENDDEFINE»\n---"), out);
		// the registry serves the project's copy to the next generation, changed as it is changed
		assertTrue(out.contains("served: field(OrderStyledElement) type(OrderStyledElement)\n"), out);
		assertTrue(out.contains("served after the change: field(OrderStyledElement) type(OrderStyledElement) changed\n"), out);
		// a code style project as its wizard makes it: its nature, and its templates contributed to the generator
		assertTrue(out.contains("style nature: com.velmetia.umllab.templateworkbench.codestyleNature (enabled)\n"), out);
		assertTrue(out.contains("point=\"com.velmetia.codegen.oaw.templateProvider\""), out);
		// and its style profile, whose stereotype specializes the styled element, with a class diagram of it
		assertTrue(out.contains("style profile: Order.profile.uml\n") && out.contains("style profile: Order.profile.umlcd\n"), out);
		// the program's own Java operation template is offered for the styled element and copied into the style's folder
		assertTrue(out.contains("offered: java/standard/classDiag/operation/Operation.xpt operation\n"), out);
		assertTrue(out.contains("--- templates/java/order/classDiag/operation/Operation.xpt\n«IMPORT uml»\n«IMPORT UMLLabProfile»\n«IMPORT orderStyle»\n\n"
				+ "«EXTENSION Utility»\n«EXTENSION java::Java»\n\n\n«DEFINE operation (OrderStyledElement style) FOR Operation»«EXPAND java::Model::comments FOR this»«EXPAND java::Model::annotations FOR this»«visibilityPrefix()»"), out);
	}

	@Test
	void copyThatDoesNotParseWithTheRedefinedTemplatesIsLeftAsItWas() throws Exception {
		String broken = "«DEFINE broken FOR uml::Class»«IF true»«ENDDEFINE»";
		String out = run(broken);
		assertTrue(out.contains("copy failed: Cannot perform template copy: Failed to reload template"), out);
		assertTrue(out.contains("--- templates/java/order/Field.xpt\n" + broken + "---"), out);
	}

	/**
	 * @param copy the text of a copy of the template that the project holds before, or null
	 */
	private String run(String copy) throws Exception {
		Path eclipse = Paths.get(System.getProperty("eclipse.home", "target/eclipse")).toAbsolutePath();
		Path configuration = Files.createDirectories(tmp.resolve("configuration"));
		Properties config = new Properties();
		try (InputStream in = Files.newInputStream(eclipse.resolve("configuration/config.ini"))) {
			config.load(in);
		}
		config.setProperty("osgi.bundles", config.getProperty("osgi.bundles") + ",reference:file:" + testBundle());
		try (OutputStream o = Files.newOutputStream(configuration.resolve("config.ini"))) {
			config.store(o, null);
		}
		List<String> command = new ArrayList<>();
		if (System.getenv("DISPLAY") == null) {
			command.addAll(List.of("xvfb-run", "-a", "-s", "-screen 0 1280x1024x24"));
		}
		command.addAll(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
				eclipse.resolve("plugins/org.eclipse.equinox.launcher.jar").toString(), "-configuration", configuration.toString(),
				"-data", tmp.resolve("workspace").toString(), "-consoleLog", "-application", "com.velmetia.templateworkbench.tests.workbench"));
		if (copy != null) {
			command.add(copy);
		}
		Path output = tmp.resolve("out.txt");
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile()).start();
		assertTrue(process.waitFor(180, TimeUnit.SECONDS), "the program did not end");
		Path log = tmp.resolve("workspace/.metadata/.log");
		return Files.readString(output) + "\nexit value " + process.exitValue() + "\n" + (Files.exists(log) ? Files.readString(log) : "");
	}

	/** The bundle that runs TemplateWorkbenchApplication, with a template java/standard/Field.xpt. */
	private Path testBundle() throws Exception {
		Path bundle = tmp.resolve("com.velmetia.templateworkbench.tests");
		Path classes = Paths.get(TemplateWorkbenchApplication.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path pkg = Paths.get(TemplateWorkbenchApplication.class.getPackageName().replace('.', '/'));
		Files.createDirectories(bundle.resolve(pkg));
		try (Stream<Path> files = Files.list(classes.resolve(pkg))) {
			for (Path c : (Iterable<Path>) files.filter(f -> f.getFileName().toString().startsWith("TemplateWorkbenchApplication"))::iterator) {
				Files.copy(c, bundle.resolve(pkg).resolve(c.getFileName().toString()));
			}
		}
		Files.createDirectories(bundle.resolve("META-INF"));
		Files.writeString(bundle.resolve("META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
				+ "Bundle-SymbolicName: com.velmetia.templateworkbench.tests;singleton:=true\nBundle-Version: 1.0.0\n"
				+ "Require-Bundle: org.eclipse.core.runtime,org.eclipse.equinox.app\nDynamicImport-Package: *\n");
		Files.writeString(bundle.resolve("plugin.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plugin>\n"
				+ "   <extension id=\"workbench\" point=\"org.eclipse.core.runtime.applications\">\n"
				+ "      <application><run class=\"" + TemplateWorkbenchApplication.class.getName() + "\"/></application>\n"
				+ "   </extension>\n"
				+ "   <extension point=\"com.velmetia.codegen.oaw.templateProvider\"><templateFolder folder=\"/\"/></extension>\n</plugin>\n");
		Files.createDirectories(bundle.resolve("java/standard"));
		Files.writeString(bundle.resolve("java/standard/Field.xpt"), "«IMPORT uml»\n«IMPORT UMLLabProfile»\n\n"
				+ "«DEFINE field(StyledElement style) FOR Property»\n«EXPAND type(style)» «name»;\n«ENDDEFINE»\n\n"
				+ "«DEFINE type(StyledElement style) FOR Property»«type.name»«ENDDEFINE»\n");
		return bundle;
	}
}
