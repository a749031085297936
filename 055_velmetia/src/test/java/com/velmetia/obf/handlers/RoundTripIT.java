package com.velmetia.obf.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.codegen.reverse.probe.ReverseProbe;
import com.velmetia.codegen.tests.GenerateJavaApplication;

import com.velmetia.obf.handlers.roundtripprobe.RoundTripProbe;
import com.velmetia.obf.wizard.ClassDiagramFileWizardIT;
import com.velmetia.umllab.intro.ProbeBundle;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the desktop program on a workspace with the project "shop"; a probe installed from the
 * OSGi console runs "Round Trip..." on it, or (ReverseEngineerIT's probe) parses its Java code
 * into its model, changes the model and generates the code again, or parses it again after a change.
 */
class RoundTripIT {

	@TempDir
	Path tmp;

	@Test
	void theRoundTripLicenceCheckRefusesAndShowsTheLicenceInsteadOfTheWizard() throws Exception {
		Path workspace = tmp.resolve("workspace");
		ClassDiagramFileWizardIT.project(workspace, "shop");
		String probeResult = ClassDiagramFileWizardIT.runProbe(tmp, workspace, RoundTripProbe.class, "com.velmetia.obf.handlers.roundtripprobe");
		List<String> lines = probeResult.lines().collect(Collectors.toList());
		// no licence and a trial that does not start: the licence information opens, no wizard
		assertEquals(List.of("command: Round Trip...", "executed", "dialog WorkbenchPreferenceDialog page CoreDiagramsLicenseDetailsPage", "done"),
				lines, probeResult);
	}

	@Test
	void ordinaryJavaParsedChangedInTheModelAndGeneratedComesBackWordForWord() throws Exception {
		Path workspace = tmp.resolve("workspace"), shop = shop(workspace);
		Files.writeString(Files.createDirectories(shop.resolve("orders")).resolve("Item.java"), "package shop.orders;\n\npublic class Item {\n}\n");
		// an interface and an enumeration with javadoc and an annotation on the type and on an operation (a literal)
		String honing = "package shop;\n\n/** Honing gives a matt finish. */\n@Deprecated\npublic interface Honing {\n\n    /** Hones. */\n    @Deprecated\n    void hone(int grit);\n}\n";
		String grain = "package shop;\n\n/** The grain of a slab. */\n@Deprecated\npublic enum Grain {\n    /** Fine. */\n    @Deprecated\n    FINE, COARSE\n}\n";
		Files.writeString(shop.resolve("Honing.java"), honing);
		Files.writeString(shop.resolve("Grain.java"), grain);
		// parsed files with indented members (an interface after a class, a static nested class),
		// which nothing in the model changes
		Map<String, String> indented = Map.of("Hook", "package shop;\n\npublic class Hook {\n\n    private int load;\n\n    public void drop() {\n        load = 0;\n    }\n}\n",
				"Cutting", "package shop;\n\npublic interface Cutting {\n\n    void cut(int depth);\n}\n",
				"Slab", "package shop;\n\npublic class Slab {\n\n    private int width;\n\n    public static class Offcut {\n        private int grams;\n    }\n}\n",
				// comments that are no javadoc outside the bodies: a header before the package line, a line before the
				// class, a block and a line between fields, a line after a field
				"Sickle", "/* Licence: free to use. */\npackage shop;\n\n// cuts grain\npublic class Sickle {\n\n    private int edge;\n\n"
						+ "    /* the blade */\n    private int blade;\n\n    // the grip, in centimetres\n    private int grip;\n\n"
						+ "    private int layers; // counted from the ground\n\n    public void hone() {\n        edge = 0;\n    }\n}\n",
				// a line and a block comment after the members of a static nested class
				"Tongs", "package shop;\n\npublic class Tongs {\n\n    private int jaws;\n\n    public static class Grip {\n"
						+ "        private int turns; // oak\n        private int rings; /* brass */\n    }\n}\n");
		for (Map.Entry<String, String> file : indented.entrySet())
			Files.writeString(shop.resolve(file.getKey() + ".java"), file.getValue());
		// the probe generates, parses, generates and parses again before the round trip's parse and generation
		Files.writeString(workspace.resolve("shop/regenerated.txt"), "src/shop/Tongs.java\n");
		// Customer.java as the probe changes it before its second parse: Java as people write it,
		// with import lines, javadoc, a superclass, interfaces of a qualified name and with a type argument, a final
		// field and its initializer, a list of the qualified and one of the imported name, a qualified list of a
		// qualified type, a field of the imported type and one of a qualified name, a
		// constructor, method bodies (nested blocks, a comment, a string with a brace), a throws clause of a
		// qualified name, a nested class of a qualified superclass, annotations on the class, a field and a method (with arguments on a
		// field and the method), a field after the methods, and comments that are no javadoc (a header before the package
		// line, a line between fields and one after a field)
		String code = "/* The shop's own code. */\npackage shop;\n\nimport java.util.List;\nimport java.util.Map;\nimport shop.orders.Item;\n\n"
				+ "/** A customer of the shop. */\n@Deprecated\npublic class Customer extends Person implements java.io.Serializable, Comparable<Customer> {\n\n"
				+ "/** The name, as written on the card. */\n@Deprecated\nprotected String name;\n\nprivate final int visits = 3;\n\n"
				+ "@SuppressWarnings({\"rawtypes\", \"unchecked\"})\nprivate java.util.List<String> notes;\n\nprivate java.util.List<java.util.Date> dates;\n\nprivate List<String> tags;\n\nprivate Item item; // the last one bought\n\n// since the first visit\nprivate java.util.Date since;\n\n"
				+ "public Customer(String name) {\n    this.name = name;\n}\n\n"
				+ "/**\n * Greets.\n */\n@Override\n@SuppressWarnings(\"unchecked\")\npublic int greet(int times) throws java.io.IOException {\n    if (times > 0) { // \"}\"\n        return name.length() * times;\n    }\n"
				+ "    return visits;\n}\n\nprivate int stamps;\n\npublic static class Card extends java.util.Observable {\n\nprivate int number;\n}\n}\n";
		Files.writeString(workspace.resolve("shop/roundtrip.txt"), code);
		// the first parse reads the same file with another class comment
		Files.writeString(shop.resolve("Customer.java"), code.replace("A customer of the shop.", "A customer."));
		String probeResult = ProbeBundle.run(tmp, workspace, ReverseProbe.class, "com.velmetia.codegen.reverse.probe")[0];
		List<String> lines = probeResult.lines().collect(Collectors.toList());
		// after the second parse of the file each element has one comment: the unchanged ones as they were,
		// the changed one in place of the old one
		String comments = "behind the check: class Customer comments [Customer:A customer%s, name:The name, as written on the card., greet:* Greets.]";
		assertEquals(List.of(comments.formatted("."), comments.formatted(" of the shop.")),
				lines.stream().filter(l -> l.startsWith("behind the check: class Customer comments ")).toList(), probeResult);
		// so do those of the interface, its operation, the enumeration and its literal
		assertTrue(lines.containsAll(List.of("behind the check: interface Honing comments [Honing:Honing gives a matt finish., hone:Hones.]",
				"behind the check: interface Honing annotations [Honing:[Deprecated], hone:[Deprecated]]",
				"behind the check: enumeration Grain comments [Grain:The grain of a slab., FINE:Fine.]",
				"behind the check: enumeration Grain annotations [Grain:[Deprecated], FINE:[Deprecated]]")), probeResult);
		// the annotations are named without their arguments, which the code keeps
		assertTrue(lines.contains("behind the check: class Customer annotations [Customer:[Deprecated], name:[Deprecated], "
				+ "notes:[SuppressWarnings], greet:[Override, SuppressWarnings]]"), probeResult);
		// the lists are many-valued attributes of the model's String and Date; the interfaces and the superclass are the model's
		assertTrue(lines.stream().anyMatch(l -> l.startsWith("behind the check: class Customer [") && l.contains(", notes:String*, dates:Date*, tags:String*, ")),
				probeResult);
		assertTrue(lines.contains("behind the check: class Customer realizes [Serializable, Comparable]")
				&& lines.contains("behind the check: class Card extends [Observable]"), probeResult);
		// neither update reports an error (a member's dispatch reads the class of the enclosing loop,
		// the import lines' blank line follows the import list, no iterator)
		assertEquals(List.of(false, false), lines.stream().filter(l -> l.startsWith("behind the check: model update "))
				.map(l -> l.contains("ERROR")).toList(), probeResult);
		// the commented file parses as it would without its comments, the second time as the first
		assertEquals(2, lines.stream().filter("behind the check: class Sickle [edge:Integer, blade:Integer, grip:Integer, layers:Integer, hone[]]"::equals).count(),
				probeResult);
		// the generations before the round trip's leave Tongs.java as it was written, and the parses after them report no error
		for (int round = 1; round <= 2; round++)
			assertTrue(lines.contains("regenerated " + round + " src/shop/Tongs.java " + indented.get("Tongs").replace("\n", "\\n")), probeResult);
		assertEquals(List.of(false, false, false), lines.stream().filter(l -> l.startsWith("regenerated ") && l.contains(" parsed, "))
				.map(l -> l.contains("ERROR")).toList(), probeResult);
		// the code parsed into the model, its attribute renamed there and the code generated: the
		// file holds the new name and all else as it was written; of the model's types only the parsed
		// Customer, Item, Honing, Grain, Hook, Cutting, Slab, Sickle and Tongs get files, not those that the code only refers to (Person, Date, IOException)
		int generated = lines.indexOf("generated 9 files, Customer.java:");
		assertEquals(code.replace("String name;", "String fullName;"), String.join("\n", lines.subList(generated + 1, lines.size() - 1)) + "\n",
				probeResult);
		assertEquals(List.of(honing, grain), List.of(Files.readString(shop.resolve("Honing.java")), Files.readString(shop.resolve("Grain.java"))));
		// the files that the model's change does not touch are left byte for byte, indentation included
		// (each file's layout is read back under its own loop value and a nested class's under the class)
		for (Map.Entry<String, String> file : indented.entrySet())
			assertEquals(file.getValue(), Files.readString(shop.resolve(file.getKey() + ".java")), probeResult);
	}

	@Test
	void listsOfClassesAndBoxedTypesParseIntoManyValuedElementsAndComeBackByteForByte() throws Exception {
		Path workspace = tmp.resolve("workspace"), shop = shop(workspace);
		Files.writeString(Files.createDirectories(shop.resolve("orders")).resolve("Item.java"), "package shop.orders;\n\npublic class Item {\n}\n");
		// methods that return a list of String and of a class of the model, imported as a field's list and type are; fields,
		// parameters and returns of lists of Integer, Boolean and Double, each of them once of the qualified list
		String hold = "package shop;\n\nimport java.util.List;\nimport shop.orders.Item;\n\npublic class Hold {\n\n    private int ramps = 2;\n\n"
				+ "    private List<Integer> sizes;\n\n    private java.util.List<Boolean> checks;\n\n    private List<Double> loads;\n\n"
				+ "    public List<String> haul(int tonnes) {\n        return null;\n    }\n\n    public List<Item> items() {\n        return null;\n    }\n\n"
				+ "    public void weigh(java.util.List<Integer> grams, List<Boolean> marks, List<Double> tares) {\n        sizes = null;\n    }\n\n"
				+ "    public List<Integer> counts() {\n        return null;\n    }\n\n    public List<Boolean> passes() {\n        return null;\n    }\n\n"
				+ "    public java.util.List<Double> readings() {\n        return null;\n    }\n}\n";
		Files.writeString(shop.resolve("Hold.java"), hold);
		Files.writeString(workspace.resolve("shop/regenerated.txt"), "src/shop/Hold.java\n");
		String probeResult = ProbeBundle.run(tmp, workspace, ReverseProbe.class, "com.velmetia.codegen.reverse.probe")[0];
		List<String> lines = probeResult.lines().collect(Collectors.toList());
		// the file parses whole; each operation's return parameter has the list's element type and is many-valued, and the boxed
		// lists' elements have the UML types that the generation writes so (Real as Double)
		assertTrue(lines.contains("parse /shop/src/shop/Hold.java match true complete true leaves 1"), probeResult);
		assertTrue(lines.contains("behind the check: class Hold [ramps:Integer = 2, sizes:Integer*, checks:Boolean*, loads:Real*, haul[tonnes:Integer, null:String*], "
				+ "items[null:Item*], weigh[grams:Integer*, marks:Boolean*, tares:Real*], counts[null:Integer*], passes[null:Boolean*], readings[null:Real*]]"), probeResult);
		assertTrue(lines.stream().noneMatch(l -> l.contains("model update ") && l.contains("ERROR")), probeResult);
		// the generations with no model change write the file back byte for byte, every method kept
		for (int round = 1; round <= 3; round++)
			assertTrue(lines.contains("regenerated " + round + " src/shop/Hold.java " + hold.replace("\n", "\\n")), probeResult);
		assertEquals(hold, Files.readString(shop.resolve("Hold.java")), probeResult);
	}

	@Test
	void aModelsManyValuedIntegersAndBooleansGeneratedRoundTripByteForByteOverThreeRounds() throws Exception {
		Path workspace = tmp.resolve("workspace");
		// class Gauge of package shop: attributes, parameters and returns of many Integers and many Booleans
		String many = "<upperValue xmi:type=\"uml:LiteralUnlimitedNatural\" xmi:id=\"%s\" value=\"*\"/>";
		shop(workspace, "<packagedElement xmi:type=\"uml:PrimitiveType\" xmi:id=\"i\" name=\"Integer\"/>"
				+ "<packagedElement xmi:type=\"uml:PrimitiveType\" xmi:id=\"b\" name=\"Boolean\"/>"
				+ "<packagedElement xmi:type=\"uml:Package\" xmi:id=\"p\" name=\"shop\"><packagedElement xmi:type=\"uml:Class\" xmi:id=\"g\" name=\"Gauge\">"
				+ "<ownedAttribute xmi:id=\"a1\" name=\"readings\" visibility=\"private\" type=\"i\">" + many.formatted("u1") + "</ownedAttribute>"
				+ "<ownedAttribute xmi:id=\"a2\" name=\"faults\" visibility=\"private\" type=\"b\">" + many.formatted("u2") + "</ownedAttribute>"
				+ "<ownedOperation xmi:id=\"o1\" name=\"levels\"><ownedParameter xmi:id=\"p1\" name=\"gauges\" type=\"i\">" + many.formatted("u3")
				+ "</ownedParameter><ownedParameter xmi:id=\"r1\" type=\"i\" direction=\"return\">" + many.formatted("u4") + "</ownedParameter></ownedOperation>"
				+ "<ownedOperation xmi:id=\"o2\" name=\"checks\"><ownedParameter xmi:id=\"p2\" name=\"marks\" type=\"b\">" + many.formatted("u5")
				+ "</ownedParameter><ownedParameter xmi:id=\"r2\" type=\"b\" direction=\"return\">" + many.formatted("u6") + "</ownedParameter></ownedOperation>"
				+ "</packagedElement></packagedElement>");
		Files.writeString(workspace.resolve("shop/regenerated.txt"), "src/shop/Gauge.java\n");
		String probeResult = ProbeBundle.run(tmp, workspace, ReverseProbe.class, "com.velmetia.codegen.reverse.probe")[0];
		List<String> lines = probeResult.lines().collect(Collectors.toList());
		// each generation, the first one's and those after a parse of the generated file, writes the lists of boxed types, every method kept, and no parse reports an error
		String gauge = "package shop;\n\nimport java.util.List;\npublic class Gauge {\n\nprivate List<Integer> readings;\n\nprivate List<Boolean> faults;\n\n"
				+ "public List<Integer> levels(List<Integer> gauges) {\nreturn null;\n}\n\npublic List<Boolean> checks(List<Boolean> marks) {\nreturn null;\n}\n}\n";
		for (int round = 1; round <= 3; round++)
			assertTrue(lines.contains("regenerated " + round + " src/shop/Gauge.java " + gauge.replace("\n", "\\n")), probeResult);
		assertEquals(List.of(false, false, false), lines.stream().filter(l -> l.startsWith("regenerated ") && l.contains(" parsed, "))
				.map(l -> l.contains("ERROR")).toList(), probeResult);
	}

	@Test
	void namelessAndNamedReturnParametersStayOnTheirOwnOperationsOverGenerationsAndParses() throws Exception {
		Path workspace = tmp.resolve("workspace");
		// package pond: Sluicegate's and Pump's nested Impeller's operations with return parameters named "return", Hose's
		// with one that has no name, as the class diagram makes it
		String many = "<upperValue xmi:type=\"uml:LiteralUnlimitedNatural\" xmi:id=\"%s\" value=\"*\"/>";
		String operation = "<ownedOperation xmi:id=\"%1$s\" name=\"%2$s\">%3$s<ownedParameter xmi:id=\"%1$sr\" %4$stype=\"%5$s\" direction=\"return\">%6$s"
				+ "</ownedParameter></ownedOperation>";
		String parameter = "<ownedParameter xmi:id=\"%s\" name=\"%s\" type=\"%s\">%s</ownedParameter>";
		String named = "name=\"return\" ";
		shop(workspace, "<packagedElement xmi:type=\"uml:PrimitiveType\" xmi:id=\"i\" name=\"Integer\"/>"
				+ "<packagedElement xmi:type=\"uml:PrimitiveType\" xmi:id=\"b\" name=\"Boolean\"/>"
				+ "<packagedElement xmi:type=\"uml:PrimitiveType\" xmi:id=\"r\" name=\"Real\"/>"
				+ "<packagedElement xmi:type=\"uml:PrimitiveType\" xmi:id=\"s\" name=\"String\"/>"
				+ "<packagedElement xmi:type=\"uml:Package\" xmi:id=\"p\" name=\"pond\">"
				+ "<packagedElement xmi:type=\"uml:Class\" xmi:id=\"g\" name=\"Sluicegate\">"
				+ operation.formatted("o1", "flows", parameter.formatted("p1", "open", "b", many.formatted("u1")), named, "r", many.formatted("u2"))
				+ "</packagedElement><packagedElement xmi:type=\"uml:Class\" xmi:id=\"c\" name=\"Pump\">"
				+ "<nestedClassifier xmi:type=\"uml:Class\" xmi:id=\"n\" name=\"Impeller\">"
				+ operation.formatted("o2", "flows", parameter.formatted("p2", "open", "b", many.formatted("u3")), named, "r", many.formatted("u4"))
				+ operation.formatted("o3", "blades", parameter.formatted("p3", "count", "i", ""), named, "i", many.formatted("u5"))
				+ operation.formatted("o4", "labels", "", named, "s", many.formatted("u6"))
				+ operation.formatted("o5", "name", "", named, "s", "")
				+ operation.formatted("o6", "speeds", parameter.formatted("p6", "gears", "i", many.formatted("u7")), named, "r", many.formatted("u8"))
				+ "</nestedClassifier></packagedElement><packagedElement xmi:type=\"uml:Class\" xmi:id=\"h\" name=\"Hose\">"
				+ operation.formatted("o7", "pressures", parameter.formatted("p7", "samples", "i", ""), "", "r", many.formatted("u9"))
				+ "</packagedElement></packagedElement>");
		Files.writeString(workspace.resolve("shop/regenerated.txt"), "src/pond/Sluicegate.java\nsrc/pond/Pump.java\nsrc/pond/Hose.java\n");
		String probeResult = ProbeBundle.run(tmp, workspace, ReverseProbe.class, "com.velmetia.codegen.reverse.probe")[0];
		List<String> lines = probeResult.lines().collect(Collectors.toList());
		// each generation, the first one's and those after a parse of the generated files, writes every operation with its return type
		String list = "package pond;\n\nimport java.util.List;\npublic class ";
		Map<String, String> files = Map.of("Sluicegate", list + "Sluicegate {\n\npublic List<Double> flows(List<Boolean> open) {\nreturn null;\n}\n}\n",
				"Pump", list + "Pump {\n\npublic class Impeller {\n\npublic List<Double> flows(List<Boolean> open) {\nreturn null;\n}\n\n"
						+ "public List<Integer> blades(int count) {\nreturn null;\n}\n\npublic List<String> labels() {\nreturn null;\n}\n\n"
						+ "public String name() {\nreturn null;\n}\n\npublic List<Double> speeds(List<Integer> gears) {\nreturn null;\n}\n}\n}\n",
				"Hose", list + "Hose {\n\npublic List<Double> pressures(int samples) {\nreturn null;\n}\n}\n");
		// and each parse leaves every operation its own return parameter, the named ones named, Hose's without a name
		for (int round = 1; round <= 3; round++) {
			for (Map.Entry<String, String> file : files.entrySet())
				assertTrue(lines.contains("regenerated " + round + " src/pond/" + file.getKey() + ".java " + file.getValue().replace("\n", "\\n")), probeResult);
			assertTrue(lines.containsAll(List.of("regenerated " + round + " class Sluicegate [flows[open:Boolean*, return:Real*]]",
					"regenerated " + round + " class Impeller [flows[open:Boolean*, return:Real*], blades[count:Integer, return:Integer*], "
							+ "labels[return:String*], name[return:String], speeds[gears:Integer*, return:Real*]]",
					"regenerated " + round + " class Hose [pressures[samples:Integer, null:Real*]]")), probeResult);
		}
		assertEquals(List.of(false, false, false), lines.stream().filter(l -> l.startsWith("regenerated ") && l.contains(" parsed, "))
				.map(l -> l.contains("ERROR")).toList(), probeResult);
		// the JDK's compiler reads the files the last generation wrote
		Path pond = workspace.resolve("shop/src/pond");
		String errors = ProbeBundle.compileErrors(files.keySet().stream().map(name -> pond.resolve(name + ".java")).toList(), tmp.resolve("classes"));
		assertNull(errors, errors + "\n" + probeResult);
	}

	@Test
	void listsMadeSingleInTheModelAreWrittenWithTheSpaceBeforeTheirNamesAndParseAgain() throws Exception {
		Path workspace = tmp.resolve("workspace"), shop = shop(workspace);
		Files.writeString(shop.resolve("Apple.java"), "package shop;\n\npublic class Apple {\n}\n");
		String shed = "package shop;\n\nimport java.util.List;\n\npublic class Shed {\n\n    private List<String> tools;\n\n"
				+ "    public void store(List<String> crates, int row) {\n        row = 1;\n    }\n\n"
				+ "    public List<Apple> pick(List<String> names, int count) {\n        return null;\n    }\n}\n";
		Files.writeString(shop.resolve("Shed.java"), shed);
		// the probe makes the field tools, the parameter crates and the return of pick single-valued, generates and parses again
		Files.writeString(workspace.resolve("shop/single.txt"), "");
		String probeResult = ProbeBundle.run(tmp, workspace, ReverseProbe.class, "com.velmetia.codegen.reverse.probe")[0];
		List<String> lines = probeResult.lines().collect(Collectors.toList());
		// the type that the other branch of the templates writes keeps the space before the name
		assertEquals(shed.replace("List<String> tools", "String tools").replace("List<String> crates", "String crates")
				.replace("List<Apple> pick", "Apple pick"), Files.readString(shop.resolve("Shed.java")), probeResult);
		// and the file parses again whole, into the single-valued members
		assertEquals(2, lines.stream().filter("parse /shop/src/shop/Shed.java match true complete true leaves 1"::equals).count(), probeResult);
		assertTrue(lines.contains("behind the check: class Shed [tools:String, store[crates:String, row:Integer], pick[names:String*, count:Integer, null:Apple]]"),
				probeResult);
	}

	@Test
	void aFieldAndAMethodRemovedFromAParsedFileLeaveTheModelBehindTheRoundTripGeneratorsCheck() throws Exception {
		Path workspace = tmp.resolve("workspace"), shop = shop(workspace);
		Files.writeString(shop.resolve("Customer.java"), "package shop;\n\npublic class Customer {\n}\n");
		String order = "package shop;\n\npublic class Order {\n\nprivate Customer customer;\n\nprivate String note;\n\n"
				+ "public void ship(String address) {\n}\n\npublic void pay() {\n}\n}\n";
		Files.writeString(shop.resolve("Order.java"), order);
		// Order.java as the probe changes it after the first parse: field note and method pay removed
		Files.writeString(workspace.resolve("shop/removed.txt"), order.replace("private String note;\n\n", "").replace("\n\npublic void pay() {\n}", ""));
		String probeResult = ProbeBundle.run(tmp, workspace, ReverseProbe.class, "com.velmetia.codegen.reverse.probe")[0];
		List<String> lines = probeResult.lines().collect(Collectors.toList());
		// the first parse gives Order its members; the second parse's update detects the elements to
		// delete with the round-trip generator (not with the Ecore export, also a registered code
		// generator, which it failed to cast) behind the generator's licence check: the generation of
		// Order.java (whose layout the parse keeps under the class, not the model) leaves out the
		// members its text no longer holds, and those leave the model
		int first = lines.indexOf("behind the check: class Order [customer:Customer, note:String, ship[address:String], pay[]]");
		int generator = lines.indexOf("generator RoundtripGenerator");
		assertTrue(first > 0 && generator > first, probeResult);
		List<String> second = lines.subList(generator, lines.size());
		assertTrue(second.stream().anyMatch(l -> l.startsWith("behind the check: model update Status OK")), probeResult);
		assertTrue(second.contains("behind the check: class Order [customer:Customer, ship[address:String]]")
				&& second.contains("behind the check: package shop::shop [Class Customer, Class Order, Association ]"), probeResult);
	}

	/**
	 * The workspace's project "shop" with its empty model shop.uml and a text file, and the probe's
	 * classes with GenerateJavaIT's application, whose code-on-save generation the probe runs;
	 * returns the project's source folder of package shop.
	 */
	private Path shop(Path workspace) throws Exception {
		return shop(workspace, "");
	}

	/** As shop(workspace), the model holding the given XMI elements. */
	private Path shop(Path workspace, String elements) throws Exception {
		Path shop = Files.createDirectories(ClassDiagramFileWizardIT.project(workspace, "shop").resolve("src/shop"));
		Files.writeString(workspace.resolve("shop/shop.uml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<uml:Model xmi:version=\"20131001\" "
				+ "xmlns:xmi=\"http://www.omg.org/spec/XMI/20131001\" xmlns:uml=\"http://www.eclipse.org/uml2/5.0.0/UML\" xmi:id=\"m\" name=\"shop\">"
				+ elements + "</uml:Model>\n");
		Files.writeString(workspace.resolve("shop/notes.txt"), "the probe's file that is no model\n");
		Path classes = Paths.get(GenerateJavaApplication.class.getResource("GenerateJavaApplication.class").toURI()).getParent();
		Path pkg = Files.createDirectories(tmp.resolve("probe").resolve(GenerateJavaApplication.class.getPackageName().replace('.', '/')));
		try (var files = Files.list(classes)) {
			for (Path c : (Iterable<Path>) files.filter(f -> f.getFileName().toString().startsWith("GenerateJavaApplication"))::iterator)
				Files.copy(c, pkg.resolve(c.getFileName().toString()));
		}
		return shop;
	}
}
