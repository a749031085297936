package com.velmetia.codegen.reverse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.codegen.reverse.probe.ReverseProbe;
import com.velmetia.codegen.tests.GenerateJavaApplication;
import com.velmetia.umllab.intro.ProbeBundle;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the desktop program as the README does and, through a probe installed from the console
 * (ReverseProbe), reverse engineers a source folder with two classes, an interface and an
 * enumeration into a model through the reverse engineering API.
 */
class ReverseEngineerIT {

	@TempDir
	Path tmp;

	@Test
	void sourceFolderIsParsedOnlyWithARoundTripLicence() throws Exception {
		Path workspace = workspace();
		Path shop = Files.createDirectories(workspace.resolve("shop/src/shop"));
		Files.writeString(shop.resolve("Customer.java"), "package shop;\n\npublic class Customer {\n}\n");
		// laid out as the code generation's templates lay it out, realizing the interface Priced
		Files.writeString(shop.resolve("Order.java"), "package shop;\n\npublic class Order implements Priced {\n\nprivate Customer customer;\n\n"
				+ "public void ship(String address) {\n}\n\npublic void pay() {\n}\n}\n");
		// an interface and an enumeration with two literals, laid out as the templates lay them out
		Files.writeString(shop.resolve("Priced.java"), "package shop;\n\npublic interface Priced {\n}\n");
		Files.writeString(shop.resolve("State.java"), "package shop;\n\npublic enum State {\nNEW, PAID\n\n}\n");
		// a class in the nested package shop.orders.daily.late, in its package's folder
		Files.writeString(Files.createDirectories(shop.resolve("orders/daily/late")).resolve("Item.java"), "package shop.orders.daily.late;\n\npublic class Item {\n}\n");
		String[] run = ProbeBundle.run(tmp, workspace, ReverseProbe.class, "com.velmetia.codegen.reverse.probe");
		String probeResult = run[0], log = run[1];
		List<String> lines = probeResult.lines().collect(Collectors.toList());
		// a file that is no UML model is refused before any work starts
		assertEquals("not a model: Target file must denote a UML model resource", lines.get(0), probeResult);
		// the call returns: the round trip ran, from the API down to the parser, whose round-trip
		// licence check refused each file; the program's feedback lists the files as not
		// understood, and the model is unchanged
		assertEquals("reverse engineered", lines.get(1), probeResult);
		assertTrue(lines.contains("dialog '' [/shop/src/shop/Customer.java, /shop/src/shop/Order.java, /shop/src/shop/Priced.java, "
				+ "/shop/src/shop/State.java, /shop/src/shop/orders/daily/late/Item.java]"), probeResult);
		// the template update before the parses tells the reverse template set of the generator's
		// entry template, which the template translator turns into the parser's template; the
		// model update that follows the parses ends well: the template language provider (the
		// template translator, registered by its plug-in) gives it its layout handler
		assertTrue(lines.contains("reverse template java/Model/start java layout true"), probeResult);
		assertTrue(lines.contains("model update ok"), probeResult);
		assertTrue(lines.contains("template language oAW layout handler RemovalTracker"), probeResult);
		int end = lines.indexOf("model shop []");
		assertTrue(end > 0, probeResult);
		// the parser reads Java code with the Java target language: its comments, and its
		// whitespace splitter that keeps comment marks apart
		assertEquals("target language java configured true comments [/*, //] split [a, , /*, , b, , */, ]", lines.get(end + 1),
				probeResult);
		// the model's target languages, set as the reverse wizard sets them, apply the code
		// generation profile
		assertTrue(lines.contains("target languages true profile true"), probeResult);
		// behind the licence check (the probe starts the parse where the check ends): the entry
		// template, whose loop goes over the types of the model and all its packages, holds the file nodes of the class,
		// interface and enumeration definitions; each file matches whole (file name, package
		// line, type line, and Order's attribute and operations, the first with its parameter, whose type
		// name is an IF/ELSE chain, as is the operation's body); one reading each: of the branches that
		// write the same text (pay's void: no type, or a type named void) the first goes on
		assertTrue(lines.contains("entry template java/Model/start file nodes 3"), probeResult);
		assertTrue(lines.contains("parse /shop/src/shop/Customer.java match true complete true leaves 1"), probeResult);
		assertTrue(lines.contains("parse /shop/src/shop/Order.java match true complete true leaves 1"), probeResult);
		assertTrue(lines.contains("parse /shop/src/shop/Priced.java match true complete true leaves 1"), probeResult);
		assertTrue(lines.contains("parse /shop/src/shop/State.java match true complete true leaves 1"), probeResult);
		assertTrue(lines.contains("parse /shop/src/shop/orders/daily/late/Item.java match true complete true leaves 1"), probeResult);
		assertFalse(probeResult.contains("No match found"), probeResult);
		// the result viewer reads each parse result through the engine's result tree: Customer's
		// complete node spans the whole file (41 characters) with its two matched names (package
		// and class) and a valid processor, one entry in the viewer's element source (no sequential
		// children)
		assertTrue(lines.stream().anyMatch(l -> l.startsWith("viewer /shop/src/shop/Customer.java ")
				&& l.contains(" nodes, complete [length 41 terminals 2 valid true all 1 valids 1")), probeResult);
		assertTrue(lines.stream().anyMatch(l -> l.startsWith("viewer /shop/src/shop/Order.java ") && l.contains("complete [length 145 ")),
				probeResult);
		// the viewer's tree model of the result: filtered to the complete nodes (one for Customer and
		// for Order, as many as the parse's leaves) or, refreshed, to those that matched some text; below a complete node its
		// content (the processor's elements, bindings and groups), its constraint group and its
		// rule's choices (none); the viewer's sort action puts the nodes in order of their length;
		// the viewer's tree labels the complete node with its number, nesting depth, template rule
		// (the entry template), start and end and terminal count, and its content with its elements
		for (String file : List.of("Customer.java 1 41 2", "Order.java 1 145 11"))
			assertTrue(lines.stream().anyMatch(l -> l.startsWith("viewer tree /shop/src/shop/" + file.split(" ")[0] + " ")
					&& l.matches(".* nodes, completes " + file.split(" ")[1] + ", non-empty fewer true none empty true, Sort by length false then true, complete node "
							+ "\\[EngineCompartment [1-9][0-9]* at 0, ConstraintGroup 0 at 1, +0 at 2, labels 0\\. \\(depth 0\\)\\(complete\\)\\(valid\\) "
							+ "'java/Model/start' starts 0, ends " + file.split(" ")[2] + ", terminals " + file.split(" ")[3]
							+ " / Result: [1-9][0-9]* elements\\]")), probeResult);
		// the result viewer window that "Parse and View" opens through the engine's viewer hook (its
		// tab titled by the parsed source's name): its tree's complete node, selected, shows the parsed class in the window's detail text and
		// its template (the entry template) in the summary, with its directives as the HTML visitor
		// renders 002's template nodes (the entry template's loop over the types is a parse directive)
		for (String file : List.of("Customer", "Order"))
			assertTrue(lines.stream().anyMatch(l -> l.startsWith("viewer window /shop/src/shop/" + file + ".java /shop/src/shop/" + file + ".java, ")
					&& l.contains(" holds class true, template java/Model/start renders #parse true ")), probeResult);
		// the model update of the matches reads classes Customer and Order, interface Priced and
		// enumeration State in package shop from them: the type dispatch's isInstance finds its
		// reverse executer (the oAW reverse provider, registered by its plug-in) and tests each
		// owned type (each candidate's loop over the owned types tests its counter), so each type
		// is created in the model as its metaclass (the file name's statement
		// has its layout node, and the profile gives the type resolver its stereotypes); the loops
		// over Order's attributes and operations nest in the loop over the owned types, so Order
		// gets its attribute, typed by Customer (an association end; the type resolver brings the
		// primitive types along), and its operations, the first with its parameter (the second
		// iteration starts after the end of the first, where the layout store finds its element); package shop is created (below);
		// the loop over State's literals goes round once per literal, past its separator, so State gets both;
		// the types are created in package shop, as their package line says (the entry template's loop,
		// getAllOwnedTypes, gives them no container), and the model keeps its name;
		// Order's "implements Priced" gives it its interface realization of the model's interface Priced
		// (the relationship's target is the type of that name, not a new one);
		// Item, of package shop.orders.daily.late, is created in package late, created inside daily inside orders inside shop
		List<String> result = lines.subList(lines.size() - 11, lines.size());
		assertEquals(List.of("behind the check: model [Package shop, PrimitiveType boolean, "
				+ "PrimitiveType byte, PrimitiveType char, PrimitiveType double, PrimitiveType float, PrimitiveType int, "
				+ "PrimitiveType long, PrimitiveType short, PrimitiveType String]",
				"behind the check: package shop::shop [Package orders, Class Customer, Class Order, Interface Priced, Enumeration State, Association ]",
				"behind the check: package shop::shop::orders [Package daily]", "behind the check: package shop::shop::orders::daily [Package late]",
				"behind the check: package shop::shop::orders::daily::late [Class Item]",
				"behind the check: class Item []",
				"behind the check: class Customer []",
				"behind the check: class Order [customer:Customer, ship[address:String], pay[]]", "behind the check: class Order realizes [Priced]",
				"behind the check: enumeration State [NEW, PAID]", "done"),
				result, probeResult);
		// the types of shop and of its nested package late have shop as their deepest common package
		assertTrue(lines.contains("behind the check: common root shop"), probeResult);
		String update = lines.get(lines.size() - 12);
		assertTrue(update.startsWith("behind the check: model update Status OK"), probeResult);
		assertFalse(update.contains("ownedAttribute}") || update.contains("ownedOperation}") || update.contains("iter_"), probeResult);
		assertFalse(update.contains("No reverse method executer") || update.contains("incombatible types"), probeResult);
		// a class's empty interface list: the text before its loop (" implements ") is no whitespace, so
		// the IF is not taken with no iteration and nothing left unprocessed
		assertFalse(update.contains("Couldn't create object") || update.contains("No feature found"), probeResult);
		assertFalse(update.contains("LayoutNode is null") || update.contains("null stereotype"), probeResult);
		// the loops of the template have their layout nodes too
		assertFalse(update.contains("No LayoutNode found") || update.contains("Unable to access iterator element"), probeResult);
		// the package line's conditions (an ELSEIF's, joined with the earlier branch's negation)
		// go with the iteration too; the package's nesting package, of which the template tells
		// only that its own nesting package is null, is resolved as the model
		assertFalse(update.contains(".package}' for class") || update.contains(".package.nestingPackage}' for class")
				|| update.contains("MemberResolver$MemberHandler'' was not processed"), probeResult);
		// package shop is created in the model in every run: the package line's package waits for
		// its nesting package where it is only known not to be null (it was taken as the model)
		assertFalse(update.contains("Recursive containment"), probeResult);
		// the templates call no methods of enumeration values
		assertFalse(log.contains("Did not find MethodHandler"), log);
		// the template update's successor walk enters a loop's body after its separator and an inlined
		// call's body, and the entry template, which calls itself, is where each file node's way ends
		assertFalse(log.contains("Unsupported node") || log.contains("Did not find backtrace"), log);
		assertTrue(log.contains("!MESSAGE Registered template 'java'."), log);
		assertTrue(log.contains("!MESSAGE Finished loading/updating templates."), log);
		for (String file : List.of("Customer.java", "Order.java", "Priced.java", "State.java")) {
			String parse = "!MESSAGE Initializing parsing of '/shop/src/shop/" + file + "'";
			assertTrue(log.contains(parse), log);
			String next = log.substring(log.indexOf(parse) + parse.length());
			assertTrue(next.substring(next.indexOf("!MESSAGE")).startsWith(
					"!MESSAGE com.velmetia.obf.exception.LicenseException: No license for Reverse Engineering available."), log);
		}
		// code indented otherwise than the templates (a tab, four spaces) matches too and enters the model
		Files.writeString(shop.resolve("Order.java"), "package shop;\n\npublic class Order {\n\n\tprivate Customer customer;\n\n"
				+ "    public void ship(String address) {\n    }\n}\n");
		// a class of 12 members (6 int fields, 6 void methods, each type name written by several
		// branches) parses in a small multiple of the time of a class of 2, into one reading
		Files.writeString(shop.resolve("Oven.java"), members("Oven", 6));
		Files.writeString(shop.resolve("Tray.java"), members("Tray", 1));
		Files.delete(workspace.resolve("probe.txt"));
		String again = ProbeBundle.run(Files.createDirectories(tmp.resolve("again")), workspace, ReverseProbe.class, "com.velmetia.codegen.reverse.probe")[0];
		assertTrue(again.contains("Order.java match true complete true") && again.contains("class Order [customer:Customer, ship[address:String]]"), again);
		assertTrue(again.contains("Oven.java match true complete true leaves 1") && again.contains("Tray.java match true complete true leaves 1"), again);
		assertTrue(again.contains("class Oven [f0:Integer, f1:Integer, f2:Integer, f3:Integer, f4:Integer, f5:Integer, m0[], m1[], m2[], m3[], m4[], m5[]]")
				&& again.contains("class Tray [f0:Integer, m0[]]"), again);
		long oven = Long.parseLong(again.split("parse time /shop/src/shop/Oven.java ")[1].split("\n")[0]);
		long tray = Long.parseLong(again.split("parse time /shop/src/shop/Tray.java ")[1].split("\n")[0]);
		assertTrue(oven < 20 * Math.max(tray, 10), oven + " ms against " + tray + " ms\n" + again);
	}

	@Test
	void fieldAddedInTheCodeReachesTheModelAndAttributeRenamedInTheModelReachesTheCode() throws Exception {
		Path workspace = workspace();
		// package shop, whose files the generator writes where the parser read them
		Path src = workspace.resolve("shop/src");
		Path shop = Files.createDirectories(src.resolve("shop"));
		Files.writeString(shop.resolve("Customer.java"), "package shop;\n\npublic class Customer {\n}\n");
		Files.writeString(shop.resolve("Order.java"), "package shop;\n\npublic class Order {\n\nprivate Customer customer;\n\n"
				+ "public void ship(String address) {\n}\n}\n");
		// a class with an initializer block, which no template writes, and a class without its end
		Files.writeString(src.resolve("Note.java"), "public class Note {\nstatic {\n}\n}\n");
		Files.writeString(src.resolve("Part.java"), "public class Part {\n");
		// Customer.java as the probe changes it: a field added, laid out as the templates lay it out
		Files.writeString(workspace.resolve("shop/roundtrip.txt"), "package shop;\n\npublic class Customer {\n\nprotected String name;\n}\n");
		// the probe takes along GenerateJavaIT's application, whose code-on-save generation it runs
		Path classes = Paths.get(GenerateJavaApplication.class.getResource("GenerateJavaApplication.class").toURI()).getParent();
		Path pkg = Files.createDirectories(tmp.resolve("probe").resolve(GenerateJavaApplication.class.getPackageName().replace('.', '/')));
		try (var files = Files.list(classes)) {
			for (Path c : (Iterable<Path>) files.filter(f -> f.getFileName().toString().startsWith("GenerateJavaApplication"))::iterator)
				Files.copy(c, pkg.resolve(c.getFileName().toString()));
		}
		String probeResult = ProbeBundle.run(tmp, workspace, ReverseProbe.class, "com.velmetia.codegen.reverse.probe")[0];
		List<String> lines = probeResult.lines().collect(Collectors.toList());
		// the probe parses both files behind the licence check (the model gets Customer and
		// Order), then, after the change, again: the existing class Customer gets the attribute,
		// and the model keeps one class Customer
		String model = "behind the check: model [Package shop, PrimitiveType boolean, PrimitiveType byte, "
				+ "PrimitiveType char, PrimitiveType double, PrimitiveType float, PrimitiveType int, PrimitiveType long, "
				+ "PrimitiveType short, PrimitiveType String]";
		int first = lines.indexOf(model), again = lines.lastIndexOf(model);
		assertTrue(first > 0 && again > first, probeResult);
		assertEquals(List.of("behind the check: package shop::shop [Class Customer, Class Order, Association ]",
				"behind the check: class Customer []"), lines.subList(first + 1, first + 3), probeResult);
		assertEquals(List.of("behind the check: package shop::shop [Class Customer, Class Order, Association ]",
				"behind the check: class Customer [name:String]", "behind the check: class Order [customer:Customer, "
				+ "ship[address:String]]"), lines.subList(again + 1, again + 4), probeResult);
		// the attribute renamed in the model: the generator writes the field under its new name
		// into the file the parser read (the parse recorded it in the model's code writing
		// information, so no overwrite question is asked), with the visibility that the parse read
		// (the template compares it with the literals of UML's VisibilityKind)
		int generated = lines.indexOf("generated 2 files, Customer.java:");
		assertTrue(generated > again, probeResult);
		assertEquals(List.of("package shop;", "", "public class Customer {", "", "protected String fullName;", "}", "done"),
				lines.subList(generated + 1, lines.size()), probeResult);
		// and Order's field keeps the visibility it was parsed with; no file is written beside the package's folder
		assertTrue(Files.readString(shop.resolve("Order.java")).contains("\nprivate Customer customer;\n"), probeResult);
		assertFalse(Files.exists(src.resolve("Customer.java")) || Files.exists(src.resolve("Order.java")), probeResult);
		// the parser's error paths: a file with text that no template writes (a block) and a
		// file that ends early match nothing, each parse says so, and the model gets nothing
		// from them; the generator leaves them as they are
		for (String file : List.of("Note.java", "Part.java")) {
			assertEquals(2, lines.stream().filter(("parse /shop/src/" + file + " match false complete false leaves 0")::equals).count(),
					probeResult);
			assertTrue(lines.contains("parse status FragmentFinder: No match found (parsing '/shop/src/" + file + "')."), probeResult);
		}
		assertEquals("public class Note {\nstatic {\n}\n}\n", Files.readString(src.resolve("Note.java")));
		assertEquals("public class Part {\n", Files.readString(src.resolve("Part.java")));
	}

	@Test
	void javaAsPeopleWriteItEntersTheModelThatItDescribes() throws Exception {
		Path workspace = workspace();
		Path looms = Files.createDirectories(workspace.resolve("shop/src/atelier/looms"));
		// one small file per construct, with method bodies as people write them: javadoc on a class,
		// a field and a method, a final field with its initializer, a superclass, a list of strings, a
		// constructor, a throws clause, a nested class, annotations on a class, a field and a method, a
		// field after a method, an import line (laid out as the templates lay it out) and qualified type names, also
		// in an interface's extends
		Files.writeString(looms.resolve("Shuttle.java"), "package atelier.looms;\n\nimport atelier.yarns.Spool;\n\npublic class Shuttle {\n\n"
				+ "private Spool spool;\n\nprivate java.util.Date woven;\n\npublic void fly() throws java.io.IOException {\n}\n}\n");
		Files.writeString(Files.createDirectories(workspace.resolve("shop/src/atelier/yarns")).resolve("Spool.java"),
				"package atelier.yarns;\n\npublic class Spool {\n}\n");
		Files.writeString(looms.resolve("Beam.java"), "package atelier.looms;\n\n/** A beam of the loom. */\npublic class Beam {\n\n"
				+ "/** Its length. */\nprivate final int length = 3;\n}\n");
		Files.writeString(looms.resolve("WarpBeam.java"), "package atelier.looms;\n\npublic class WarpBeam extends Beam {\n\n"
				+ "private java.util.List<String> yarns;\n\npublic WarpBeam(int turns) {\n    yarns = new java.util.ArrayList<>(turns);\n}\n}\n");
		Files.writeString(looms.resolve("Heddle.java"), "package atelier.looms;\n\n@Deprecated\npublic class Heddle {\n\n@Deprecated\nprivate int eye;\n\n"
				+ "/** Lifts the eye. */\n@Deprecated\n@Override\npublic void lift() throws IOException {\n"
				+ "    if (eye == null) { throw new IOException(\"}\"); }\n}\n\nprivate int shaft;\n\npublic class Eye {\n}\n}\n");
		Files.writeString(looms.resolve("Treadle.java"), "package atelier.looms;\n\npublic interface Treadle extends java.lang.Runnable {\n}\n");
		String probeResult = ProbeBundle.run(tmp, workspace, ReverseProbe.class, "com.velmetia.codegen.reverse.probe")[0];
		List<String> lines = probeResult.lines().collect(Collectors.toList());
		for (String file : List.of("Beam", "Heddle", "Shuttle", "Treadle", "WarpBeam"))
			assertTrue(lines.stream().anyMatch(l -> l.startsWith("parse /shop/src/atelier/looms/" + file + ".java match true complete true")), probeResult);
		// the comments are the class's and the field's, the initializer the field's default value, the
		// list a many-valued attribute of its element type, the constructor an operation without a
		// return type, the thrown exception a raised exception, the nested class nested in its class,
		// the annotations their element's, in their order; the imported name is the model's imported type,
		// a qualified name the type of that name, made in its packages where the model lacks it
		for (String type : List.of("Beam [length:Integer final = 3]", "Beam comments [Beam:A beam of the loom., length:Its length.]",
				"WarpBeam [yarns:String*, WarpBeam[turns:Integer]]", "WarpBeam extends [Beam]", "Heddle [eye:Integer, shaft:Integer, lift[] throws [IOException]]",
				"Heddle comments [lift:Lifts the eye.]", "Heddle nests [Eye]", "Eye []",
				"Heddle annotations [Heddle:[Deprecated], eye:[Deprecated], lift:[Deprecated, Override]]",
				"Shuttle [spool:Spool, woven:Date, fly[] throws [IOException]]"))
			assertTrue(lines.contains("behind the check: class " + type), probeResult);
		assertTrue(lines.stream().anyMatch(l -> l.startsWith("behind the check: package shop::atelier::looms [Class Beam, Class Heddle, Class Shuttle, "
				+ "Interface Treadle, Class WarpBeam") && !l.contains("Spool")), probeResult);
		for (String pkg : List.of("atelier::yarns [Class Spool]", "java::util [Class Date]", "java::io [Class IOException]", "java::lang [Class Runnable]"))
			assertTrue(lines.contains("behind the check: package shop::" + pkg), probeResult);
	}

	/** A class of package shop with the given number of int fields and void methods, laid out as the templates lay it out. */
	private static String members(String name, int count) {
		StringBuilder text = new StringBuilder("package shop;\n\npublic class " + name + " {\n");
		for (int i = 0; i < count; i++)
			text.append("\nprivate int f" + i + ";\n");
		for (int i = 0; i < count; i++)
			text.append("\npublic void m" + i + "() {\n}\n");
		return text.append("}\n").toString();
	}

	/** A workspace with project "shop", its empty model shop.uml and a text file. */
	private Path workspace() throws Exception {
		Path workspace = tmp.resolve("workspace");
		Files.createDirectories(workspace.resolve("shop/src"));
		Files.writeString(workspace.resolve("shop/.project"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<projectDescription><name>shop</name>"
				+ "<comment></comment><projects></projects><buildSpec></buildSpec><natures></natures></projectDescription>\n");
		Files.writeString(workspace.resolve("shop/shop.uml"), String.join("\n", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
				"<uml:Model xmi:version=\"20131001\" xmlns:xmi=\"http://www.omg.org/spec/XMI/20131001\" xmlns:uml=\"http://www.eclipse.org/uml2/5.0.0/UML\" xmi:id=\"m\" name=\"shop\"/>",
				""));
		Files.writeString(workspace.resolve("shop/notes.txt"), "shop notes\n");
		return workspace;
	}
}
