package com.velmetia.ecore.wizard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.ecore.wizard.probe.EcoreWizardProbe;
import com.velmetia.ecore.wizard.probe.GenModelImportProbe;
import com.velmetia.obf.wizard.ClassDiagramFileWizardIT;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the desktop program on a workspace with the empty project "shop"; a probe
 * (EcoreWizardProbe) picks the Ecore diagram wizard from File > New for the project, goes through
 * its model and diagram file pages and finishes it; the diagram editor then opened is refused by
 * its licence check.
 */
class EcoreDiagramWizardIT {

	@TempDir
	Path tmp;

	@Test
	void theEcoreDiagramWizardGivesAModelForEcoreGenerationAndItsClassDiagram() throws Exception {
		Path workspace = tmp.resolve("workspace");
		Path shop = ClassDiagramFileWizardIT.project(workspace, "shop");
		String probe = ClassDiagramFileWizardIT.runProbe(tmp, workspace, EcoreWizardProbe.class, "com.velmetia.ecore.wizard.probe");
		assertTrue(probe.contains("new wizard: EMF Ecore Diagram in UML Lab\n"), probe);
		assertTrue(probe.contains("pages: ModelPage, DiagramPage"), probe);
		assertTrue(probe.contains("finished: true"), probe);
		String model = Files.readString(shop.resolve("shop.uml"));
		// the Ecore profile is applied and the Ecore code generator chosen for the model
		assertTrue(model.contains("<appliedProfile href=\"pathmap://UML_PROFILES/Ecore.profile.uml#"), model);
		assertTrue(model.contains("com.velmetia.ecore.ui.codeGenerator"), model);
		assertTrue(Files.readString(shop.resolve("shop.umlcd")).contains("shop.uml#"), probe);
		// the import pages behind them give the model's Ecore package and its generator model
		assertTrue(Files.readString(shop.resolve("shop.ecore")).contains("name=\"shop\""), probe);
		String genModel = Files.readString(shop.resolve("shop.genmodel"));
		assertTrue(genModel.contains("importerID=\"org.eclipse.uml2.uml.ecore.importer\"") && genModel.contains("ecorePackage=\"shop.ecore#/\""), genModel);
		// the diagram editor opened on the diagram asks for a licence and is refused
		String log = Files.readString(workspace.resolve(".metadata/.log"));
		assertTrue(log.contains("Editor deactivated due to license error"), log);
	}

	@Test
	void fileImportOfTheSelectedModelOffersItsFolderAndGivesItsEcorePackageAndGeneratorModel() throws Exception {
		Path workspace = tmp.resolve("workspace");
		Path shop = ClassDiagramFileWizardIT.project(workspace, "shop");
		Files.writeString(shop.resolve("shop.uml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<uml:Model xmi:version=\"20131001\" "
				+ "xmlns:xmi=\"http://www.omg.org/spec/XMI/20131001\" xmlns:uml=\"http://www.eclipse.org/uml2/5.0.0/UML\" xmi:id=\"m\" name=\"shop\">\n"
				+ "  <packagedElement xmi:type=\"uml:Class\" xmi:id=\"c\" name=\"Order\"/>\n</uml:Model>\n");
		String probe = ClassDiagramFileWizardIT.runProbe(tmp, workspace, GenModelImportProbe.class, "com.velmetia.ecore.wizard.probe");
		assertTrue(probe.contains("offered: /shop shop.genmodel\n"), probe);
		assertTrue(probe.contains("finished: true"), probe);
		assertTrue(Files.readString(shop.resolve("shop.ecore")).contains("name=\"Order\""), probe);
		String genModel = Files.readString(shop.resolve("shop.genmodel"));
		assertTrue(genModel.contains("ecorePackage=\"shop.ecore#/\""), genModel);
	}
}
