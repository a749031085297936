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
 * Model Explorer, picks "Create Unique Key" from its menu and saves the model.
 */
class CreateUniqueKeyIT {

	@TempDir
	Path tmp;

	@Test
	void aUniqueKeyOnSelectedPropertiesIsAStereotypedConstraintOfTheirTable() throws Exception {
		Path workspace = tmp.resolve("workspace");
		Path shop = ClassDiagramFileWizardIT.project(workspace, "shop");
		String profile = "platform:/plugin/com.velmetia.persistency/Persistency.profile.uml";
		Files.writeString(shop.resolve("shop.uml"), String.join("\n", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
				"<uml:Model xmi:version=\"20131001\" xmlns:xmi=\"http://www.omg.org/spec/XMI/20131001\" xmlns:ecore=\"http://www.eclipse.org/emf/2002/Ecore\" xmlns:uml=\"http://www.eclipse.org/uml2/5.0.0/UML\" xmi:id=\"m\" name=\"shop\">",
				"  <packagedElement xmi:type=\"uml:Class\" xmi:id=\"c1\" name=\"Customer\">",
				"    <ownedAttribute xmi:id=\"a1\" name=\"firstName\"/>", "    <ownedAttribute xmi:id=\"a2\" name=\"lastName\"/>",
				"    <ownedAttribute xmi:id=\"a3\" name=\"email\"/>", "  </packagedElement>",
				"  <profileApplication xmi:id=\"pa\">", "    <eAnnotations xmi:id=\"pe\" source=\"http://www.eclipse.org/uml2/2.0.0/UML\">",
				"      <references xmi:type=\"ecore:EPackage\" href=\"" + profile + "#Persistency.definition\"/>", "    </eAnnotations>",
				"    <appliedProfile href=\"" + profile + "#Persistency\"/>", "  </profileApplication>", "</uml:Model>", ""));
		String probe = ClassDiagramFileWizardIT.runProbe(tmp, workspace, UniqueKeyProbe.class, "com.velmetia.obf.actions.probe");
		assertTrue(probe.contains("menu: Create Unique Key\n"), probe);
		assertTrue(probe.contains("constraint: Persistency::UniqueConstraint on firstName, lastName\n"), probe);
		assertTrue(probe.contains("table: Persistency::Table, unique constraints: 1\nsaved\n"), probe);
		String saved = Files.readString(shop.resolve("shop.uml"));
		assertTrue(saved.contains("<Persistency:UniqueConstraint "), saved);
		assertTrue(saved.contains("<Persistency:Table "), saved);
	}
}
