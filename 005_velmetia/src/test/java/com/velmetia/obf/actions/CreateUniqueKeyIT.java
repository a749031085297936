package com.velmetia.obf.actions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.obf.actions.probe.UniqueKeyProbe;
import com.velmetia.obf.wizard.ClassDiagramFileWizardIT;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the desktop program on a workspace with the model shop.uml; a probe (UniqueKeyProbe)
 * applies the shipped Persistency profile to the model on the Properties view's Profiles tab, undoes
 * and redoes that and saves, applies its stereotypes to two classes on their Stereotypes tab, selects
 * two attributes of a class in the Model Explorer, picks "Create Unique Key" from its menu, adds an override of an inherited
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
		Files.writeString(shop.resolve("shop.uml"), String.join("\n", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
				"<uml:Model xmi:version=\"20131001\" xmlns:xmi=\"http://www.omg.org/spec/XMI/20131001\" xmlns:uml=\"http://www.eclipse.org/uml2/5.0.0/UML\" xmi:id=\"m\" name=\"shop\">",
				"  <packagedElement xmi:type=\"uml:Class\" xmi:id=\"c0\" name=\"Person\">", "    <ownedAttribute xmi:id=\"a0\" name=\"name\"/>",
				"  </packagedElement>", "  <packagedElement xmi:type=\"uml:Class\" xmi:id=\"c1\" name=\"Customer\">",
				"    <generalization xmi:id=\"g1\" general=\"c0\"/>",
				"    <ownedAttribute xmi:id=\"a1\" name=\"firstName\"/>", "    <ownedAttribute xmi:id=\"a2\" name=\"lastName\"/>",
				"  </packagedElement>", "</uml:Model>", ""));
		String probe = ClassDiagramFileWizardIT.runProbe(tmp, workspace, UniqueKeyProbe.class, "com.velmetia.obf.actions.probe");
		// the profile applied on the model's Profiles tab is one undoable step and saved; its
		// stereotypes are then applied on the Stereotypes tab, the part type in its property sheet
		assertTrue(probe.contains("profiles: [Persistency], dirty: true\nundone: 0 0\nredone: [Persistency]\nsaved, profile application in the file: true\n"), probe);
		assertTrue(probe.contains("stereotypes: Persistency::PersistentPart MAPPED_SUPERCLASS, Persistency::Overrides\n"), probe);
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
