package com.velmetia.obf.layoutjob;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.obf.layoutjob.probe.LayoutProbe;
import com.velmetia.obf.wizard.ClassDiagramFileWizardIT;
import com.velmetia.obf.wizard.edit.RouterProbe;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the desktop program as ClassDiagramFileWizardIT does; a probe installed from the OSGi
 * console (LayoutProbe) picks the Manhattan router on the router preference page and, behind the
 * class diagram editor's licence check, runs the layout commands on an open diagram of four
 * classes at one place and three associations.
 */
class LayoutCommandIT {

	@TempDir
	Path tmp;

	@Test
	void theLayoutCommandSeparatesTheClassesOfAnOpenDiagramAndRoutesTheAssociations() throws Exception {
		Path workspace = Files.createDirectories(tmp.resolve("workspace"));
		String probeResult = ClassDiagramFileWizardIT.runProbe(tmp, workspace, LayoutProbe.class, "com.velmetia.obf.layoutjob.probe");
		// the page stores the router where the diagram editor reads it
		assertTrue(probeResult.contains("router com.velmetia.diagrams.layout.GlobalManhattanRouter"), probeResult);
		assertTrue(probeResult.contains("before: overlap true"), probeResult);
		assertTrue(probeResult.contains("after: overlap false, 3 routes orthogonal true"), probeResult);
		assertTrue(probeResult.contains("selection: others kept true, overlap false, 3 routes orthogonal true"), probeResult);
		assertTrue(probeResult.contains("automatic layout true\nautomatic layout false"), probeResult);
	}

	/** Behind the class diagram editor's licence check, the router set in the layout preferences routes its connections. */
	@Test
	void theChosenRouterRoutesTheConnectionsOfTheOpenClassDiagram() throws Exception {
		Path workspace = tmp.resolve("workspace");
		Files.writeString(ClassDiagramFileWizardIT.project(workspace, "shop").resolve("shop.uml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<uml:Model xmi:version=\"20131001\" xmlns:xmi=\"http://www.omg.org/spec/XMI/20131001\" xmlns:uml=\"http://www.eclipse.org/uml2/5.0.0/UML\" xmi:id=\"m\" name=\"shop\"/>\n");
		String probeResult = ClassDiagramFileWizardIT.runProbe(tmp, workspace, RouterProbe.class, "com.velmetia.obf.wizard.edit");
		assertTrue(probeResult.contains("dialog: NeedLicenseDialog\neditor: ProbeEditor, router RectilinearRouter\nchanged: router ShortestPathConnectionRouter\ndone"), probeResult);
	}
}
