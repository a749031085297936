package com.velmetia.obf.wizard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.obf.wizard.edit.AreaCreationProbe;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the desktop program as ClassDiagramFileWizardIT does, on the project "shop" and its model
 * shop.uml; a probe opens a class diagram of it in the class diagram editor behind its licence
 * check and works on an area of the diagram as the element creation tool leaves it for the
 * context menu.
 */
class AreaCreationIT {

	@TempDir
	Path tmp;

	/**
	 * The diagram's context menu offers the registered creation commands on the area (a stereotype
	 * only on a profile diagram), and the neighbour commands on the diagram; under the licence overlay the
	 * enumeration command adds nothing; behind it each command adds its kind of element in the
	 * area, drawn as a node with its name, undo takes the last one out (after the move to the front of
	 * a node clicked while it was made), and the show associated
	 * elements command runs on the diagram; relationships made in the model among the drawn
	 * elements are drawn as edges, and members added in the model as the nodes' child parts; the
	 * interface converted into a class by its refactoring command is a class in the model and drawn
	 * as one, and undo brings the interface back; an enumeration converted into a data type is
	 * drawn as a data type; a node placed through the editor's stack by a model job (as the layout
	 * job applies its command) begun during an undo is placed back by the next undo; closing the
	 * editor unloads its diagram.
	 */
	@Test
	void theContextMenuOfACreationAreaCreatesEachKindOfElementBehindTheLicenceCheck() throws Exception {
		Path workspace = tmp.resolve("workspace");
		Path shop = ClassDiagramFileWizardIT.project(workspace, "shop");
		Files.writeString(shop.resolve("shop.uml"), String.join("\n", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
				"<uml:Model xmi:version=\"20131001\" xmlns:xmi=\"http://www.omg.org/spec/XMI/20131001\" xmlns:uml=\"http://www.eclipse.org/uml2/5.0.0/UML\" xmi:id=\"m\" name=\"shop\">",
				"  <packagedElement xmi:type=\"uml:Class\" xmi:id=\"c1\" name=\"Product\"/>", "</uml:Model>", ""));
		String probeResult = ClassDiagramFileWizardIT.runProbe(tmp, workspace, AreaCreationProbe.class, "com.velmetia.obf.wizard.edit");
		assertTrue(probeResult.startsWith("dialog: NeedLicenseDialog\n"), probeResult);
		assertTrue(probeResult.contains("menu on the area: [Create Class, Create Interface, Create Data Type, Create Enumeration, "
				+ "Create Primitive Type, Create Package, Create Component, Create Rectangle]\nmenu on the diagram: [Hide Derived Elements, "
				+ "Configure Element Imports..., Show Parents, Show Children, "
				+ "Show Associated Elements, Show Neighbors..., Replace All Occurrences...]\nhandled: 13\n"
				+ "link and browsing commands handled: 7\n"), probeResult);
		assertTrue(probeResult.contains("under the licence overlay: [], nodes 0\n"), probeResult);
		// each kind is drawn as a node (the package as a package, data and primitive types as data types)
		String five = "Class1:Class, Interface1:Interface, DataType1:DataType, Enumeration1:Enumeration, PrimitiveType1:PrimitiveType";
		String all = five + ", package1:Package, Component1:Component";
		assertTrue(probeResult.contains("createClass: [Class1:Class], nodes +1\ncreateInterface: [Class1:Class, Interface1:Interface], nodes +1\n"
				+ "createDataType: [Class1:Class, Interface1:Interface, DataType1:DataType], nodes +1\n"
				+ "createEnumeration: [Class1:Class, Interface1:Interface, DataType1:DataType, Enumeration1:Enumeration], nodes +1\n"
				+ "createPrimitiveType: [" + five + "], nodes +1\ncreatePackage: [" + five + ", package1:Package], nodes +1\n"
				+ "createComponent: [" + all + "], nodes +1\ncreateRectangle: no new type, nodes +1\n"
				+ "undone: [" + all + "], nodes 7, clicked drawn: true\nassociated shown: [" + all + "], nodes 7\n"), probeResult);
		// the generalization, the interface realization, the dependency and the usage (its own «use» edge) join the drawn nodes
		assertTrue(probeResult.contains("related: [GeneralizationEditPart Class1-Interface1, DependencyEditPart Class1-Component1, "
				+ "UsageConnectionEditPart Class1-Interface1, GeneralizationEditPart Class1-Component1]\n"), probeResult);
		// each node shows its name (the component drawn as a component); the class its attribute and operation, the enumeration its literal
		assertTrue(probeResult.contains("drawn: [ClassDiagramEditPart Interface1 [], ClassEditPart Class1 [price, total], "
				+ "ClassifierCompartmentEditPart2 Enumeration1 [RED], ComponentEditPart Component1 [], DataTypeEditPart DataType1 [], DataTypeEditPart PrimitiveType1 [], "
				+ "PackageEditPart package1 []]\n"), probeResult);
		// the interface converted into a class: same place in the package, drawn as a class
		assertTrue(probeResult.contains("convert offered on Interface1: true, on an edge: false\n"), probeResult);
		assertTrue(probeResult.contains("converted: [Class1:Class, Interface1:Class, "), probeResult);
		assertTrue(probeResult.matches("(?s).*converted: .*, nodes 7, drawn: .*Interface1 ClassEditPart.*"), probeResult);
		// undone in the editor: the interface is back, drawn in the class's place
		assertTrue(probeResult.matches("(?s).*conversion undone: \\[Class1:Class, Interface1:Interface, [^\n]*, nodes 7, drawn: [^\n]*Interface1 ClassDiagramEditPart.*"), probeResult);
		// an enumeration converted into a data type, drawn as a data type
		assertTrue(probeResult.contains("enumeration converted: [Class1:Class, Interface1:Interface, DataType1:DataType, Enumeration1:DataType, "), probeResult);
		assertTrue(probeResult.matches("(?s).*enumeration converted: [^\\n]*, nodes 7, drawn: [^\\n]*Enumeration1 DataTypeEditPart.*"), probeResult);
		// the job's transaction does not take the undo's options (no undo, no triggers), so its step is undone
		assertTrue(probeResult.contains("placed by a job begun during an undo: 500.0, undone: true\nclosed, diagram unloaded: true\ndone"), probeResult);
	}
}
