package com.velmetia.obf.actions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.obf.actions.probe.UniqueKeyProbe;
import com.velmetia.obf.wizard.ClassDiagramFileWizardIT;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the desktop program on a workspace with the model shop.uml, to which the shipped
 * Persistency profile is applied; a probe (UniqueKeyProbe) selects two attributes of a class in the
 * Model Explorer, picks "Create Unique Key" from its menu, adds an override of an inherited
 * attribute through the overrides dialog and saves the model; then it lists the persistency
 * features that the reverse engine reads and shows the class on the Properties view's Advanced tab.
 */
class CreateUniqueKeyIT {

	@TempDir
	Path tmp;

	@Test
	void aUniqueKeyAndAnOverrideStandInTheModelWithThePersistencyStereotypes() throws Exception {
		Path workspace = tmp.resolve("workspace");
		Path shop = ClassDiagramFileWizardIT.project(workspace, "shop");
		String profile = "platform:/plugin/com.velmetia.persistency/Persistency.profile.uml";
		Files.writeString(shop.resolve("shop.uml"), String.join("\n", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
				"<xmi:XMI xmi:version=\"20131001\" xmlns:xmi=\"http://www.omg.org/spec/XMI/20131001\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
						+ " xmlns:ecore=\"http://www.eclipse.org/emf/2002/Ecore\" xmlns:uml=\"http://www.eclipse.org/uml2/5.0.0/UML\""
						+ " xmlns:Persistency=\"http:///schemas/Persistency/NS/0\" xsi:schemaLocation=\"http:///schemas/Persistency/NS/0 " + profile
						+ "#Persistency.definition\">",
				"  <uml:Model xmi:id=\"m\" name=\"shop\">",
				"    <packagedElement xmi:type=\"uml:Class\" xmi:id=\"c0\" name=\"Person\">", "      <ownedAttribute xmi:id=\"a0\" name=\"name\"/>",
				"    </packagedElement>", "    <packagedElement xmi:type=\"uml:Class\" xmi:id=\"c1\" name=\"Customer\">",
				"      <generalization xmi:id=\"g1\" general=\"c0\"/>",
				"      <ownedAttribute xmi:id=\"a1\" name=\"firstName\"/>", "      <ownedAttribute xmi:id=\"a2\" name=\"lastName\"/>",
				"    </packagedElement>", "    <profileApplication xmi:id=\"pa\">",
				"      <eAnnotations xmi:id=\"pe\" source=\"http://www.eclipse.org/uml2/2.0.0/UML\">",
				"        <references xmi:type=\"ecore:EPackage\" href=\"" + profile + "#Persistency.definition\"/>", "      </eAnnotations>",
				"      <appliedProfile href=\"" + profile + "#Persistency\"/>", "    </profileApplication>", "  </uml:Model>",
				"  <Persistency:PersistentPart xmi:id=\"s0\" base_Class=\"c0\" partType=\"MAPPED_SUPERCLASS\"/>",
				"  <Persistency:Overrides xmi:id=\"s1\" base_Class=\"c1\"/>", "</xmi:XMI>", ""));
		String probe = ClassDiagramFileWizardIT.runProbe(tmp, workspace, UniqueKeyProbe.class, "com.velmetia.obf.actions.probe");
		assertTrue(probe.contains("menu: Create Unique Key\n"), probe);
		assertTrue(probe.contains("constraint: Persistency::UniqueConstraint on firstName, lastName\n"), probe);
		assertTrue(probe.contains("table: Persistency::Table, unique constraints: 1\n"), probe);
		// the dialog offers the attribute of the mapped superclass; its override gets a column
		assertTrue(probe.contains("offered: [name]\noverride: name, anchor: Persistency::Column\nsaved\n"), probe);
		// the reverse engine reads the persistency features: its strategies first, its feature
		// handlers built on the profile's template functions
		assertTrue(probe.contains("reverse strategies: PrimaryKeyStrategy, StyledElementMapper, OverrideStrategy, ColumnStrategy, "
				+ "UniqueConstraintStrategy, MetaclassResolver\nreverse features: SetCompositeOperation, DefaultCompositeOperation\n"), probe);
		// the Advanced tab lists the class's own features
		assertTrue(probe.matches("(?s).*tab: Advanced, rows: \\[[^\n]*\\bName\\b.*"), probe);
		String saved = Files.readString(shop.resolve("shop.uml"));
		assertTrue(saved.contains("<Persistency:UniqueConstraint "), saved);
		assertTrue(saved.contains("<Persistency:Table "), saved);
		assertTrue(saved.contains("<Persistency:Column "), saved);
	}
}
