package com.velmetia.obf.wizard.edit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.obf.wizard.ClassDiagramFileWizardIT;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the desktop program as ClassDiagramFileWizardIT does; a probe installed from the OSGi
 * console (AutoPlacementProbe) works behind the class diagram editor's licence check on an open
 * diagram of shop.uml.
 */
class AutoPlacementIT {

	@TempDir
	Path tmp;

	/** With automatic layout toggled on, a class created with the class tool is placed where it was asked for and moves no other node. */
	@Test
	void aNewClassIsPlacedWithoutMovingTheOthersUnderAutomaticLayout() throws Exception {
		Path workspace = tmp.resolve("workspace");
		Files.writeString(ClassDiagramFileWizardIT.project(workspace, "shop").resolve("shop.uml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<uml:Model xmi:version=\"20131001\" xmlns:xmi=\"http://www.omg.org/spec/XMI/20131001\" xmlns:uml=\"http://www.eclipse.org/uml2/5.0.0/UML\" xmi:id=\"m\" name=\"shop\"/>\n");
		String probeResult = ClassDiagramFileWizardIT.runProbe(tmp, workspace, AutoPlacementProbe.class, "com.velmetia.obf.wizard.edit");
		assertTrue(probeResult.contains("dialog: NeedLicenseDialog\nautomatic layout true\nautomatic layout false\nautomatic layout true\n"), probeResult);
		assertTrue(probeResult.contains("nodes 2 then 3, new at 160,200, overlap false, others kept true"), probeResult);
		assertTrue(probeResult.endsWith("done\n"), probeResult);
	}
}
