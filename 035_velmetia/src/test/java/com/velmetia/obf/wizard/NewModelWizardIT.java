package com.velmetia.obf.wizard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.obf.wizard.newmodel.NewModelWizardProbe;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the desktop program as ClassDiagramFileWizardIT does, on a workspace with the empty
 * project "store"; a probe installed from the OSGi console finishes the new model and class
 * diagram wizard of File > New for it.
 */
class NewModelWizardIT {

	@TempDir
	Path tmp;

	/**
	 * The new model and class diagram wizard, finished for the selected project "store": its job
	 * writes store.uml, whose model is named after the file, and store.umlcd, a class diagram of
	 * that model, and opens the diagram in the class diagram editor, whose licence check asks for a
	 * licence and, without one, keeps the editor from opening.
	 */
	@Test
	void theNewModelWizardOfFileNewWritesAModelAndItsClassDiagram() throws Exception {
		Path workspace = tmp.resolve("workspace");
		Path store = ClassDiagramFileWizardIT.project(workspace, "store");
		String probeResult = ClassDiagramFileWizardIT.runProbe(tmp, workspace, NewModelWizardProbe.class, "com.velmetia.obf.wizard.newmodel");
		assertTrue(probeResult.contains("new wizard: UML Model and Class Diagram in UML Lab"), probeResult);
		assertTrue(probeResult.contains("can finish: true, page: DiagramPage"), probeResult);
		assertTrue(probeResult.contains("finished: true"), probeResult);
		assertTrue(probeResult.contains("file: store.uml\n"), probeResult);
		assertTrue(probeResult.contains("file: store.umlcd\n"), probeResult);
		assertTrue(probeResult.contains("dialog: NeedLicenseDialog"), probeResult);
		assertTrue(probeResult.contains("editor: com.velmetia.diagrams.classdiagram.gef.editors.Editor platform:/resource/store/store.umlcd ErrorEditorPart"), probeResult);
		assertTrue(probeResult.contains("editor error: Editor deactivated due to license error"), probeResult);
		String model = Files.readString(store.resolve("store.uml"));
		assertTrue(model.contains("<uml:Model") && model.contains("name=\"store\""), model);
		String id = model.replaceAll("(?s).*<uml:Model[^>]*xmi:id=\"([^\"]+)\".*", "$1");
		String diagram = Files.readString(store.resolve("store.umlcd"));
		assertTrue(diagram.contains("store.uml#" + id), diagram);
	}

}
