package com.velmetia.codegen.ui.handlers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.codegen.ui.handlers.probe.GenerateProbe;
import com.velmetia.obf.wizard.ClassDiagramFileWizardIT;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the desktop program as ClassDiagramFileWizardIT does, on a workspace with the project
 * "shop", its model shop.uml and the class diagram shop.umlcd of it; GenerateProbe, installed from
 * the OSGi console, runs the code generation menu's commands from the opened diagram and sets the
 * project's code generation properties.
 */
class GenerateFromDiagramIT {

	private static final String GENERATE = "com.velmetia.codegen.common.ui.generateCodeCommand";

	@TempDir
	Path tmp;

	@Test
	void generateCodeFromTheOpenDiagramIsRefusedByTheCodeGenerationLicenceCheck() throws Exception {
		Path workspace = tmp.resolve("workspace");
		Path shop = ClassDiagramFileWizardIT.project(workspace, "shop");
		Files.writeString(shop.resolve("shop.uml"), String.join("\n", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
				"<uml:Model xmi:version=\"20131001\" xmlns:xmi=\"http://www.omg.org/spec/XMI/20131001\" xmlns:uml=\"http://www.eclipse.org/uml2/5.0.0/UML\" xmi:id=\"m\" name=\"shop\">",
				"  <packagedElement xmi:type=\"uml:Class\" xmi:id=\"c1\" name=\"Product\"/>", "</uml:Model>", ""));
		Files.writeString(shop.resolve("shop.umlcd"), String.join("\n", "<?xml version=\"1.0\" encoding=\"ASCII\"?>",
				"<com.velmetia.uml.diagrams.classifier:Realization xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:com.velmetia.uml.diagrams.classifier=\"http://ns.ixveza-solutions.com/umllab/diagrams/classifier/1.1.0\">",
				"  <modelElement href=\"platform:/resource/shop/shop.uml#m\"/>", "</com.velmetia.uml.diagrams.classifier:Realization>", ""));
		String probe = ClassDiagramFileWizardIT.runProbe(tmp, workspace, GenerateProbe.class, "com.velmetia.codegen.ui.handlers.probe");
		// the commands and the menu, registered with the ids the code names
		assertTrue(probe.contains("command: " + GENERATE + " true Generate Code\ncommand: com.velmetia.codegen.common.ui.setCodeGeneratorCommand true Set Code Generator\n"), probe);
		assertTrue(probe.contains("menu Code Generation: Generate Code -> " + GENERATE + "\n"), probe);
		assertTrue(probe.contains("menu Code Generator: UML Lab Code Generator (radio)\nmenu Code Generator: Eclipse EMF/Ecore Code Generator (radio)\n"), probe);
		// the class diagram editor's licence check keeps the diagram from opening: nothing to generate from
		assertTrue(probe.contains("dialog: NeedLicenseDialog\neditor: com.velmetia.diagrams.classdiagram.gef.editors.Editor ErrorEditorPart\n"), probe);
		assertTrue(probe.contains("log: Failed to obtain model root from active editor.\ngenerate: ok\n"), probe);
		// behind that check, the generator chosen for the diagram's model is kept at the model, and
		// generating is refused by the code generation licence check
		assertTrue(probe.contains("diagram of: shop\nset generator: ok\ngenerator of the model: com.velmetia.ecore.ui.codeGenerator, Eclipse EMF/Ecore Code Generator\n"), probe);
		assertTrue(probe.contains("generate: ExecutionException: Error executing '" + GENERATE + "': java.lang.UnsupportedOperationException: Code generation is not licensed"), probe);
		// the project's property page: its settings are used once "Use project settings" is checked
		assertTrue(probe.contains("generates on save: false\nproperty page box: Use project settings\n"
				+ "property page box: Apply pretty-printer to generated code (disabled)\n"
				+ "property page box: Generate code automatically on save (disabled)\nok: true\ngenerates on save: true\n"), probe);
		assertTrue(probe.contains("preference page box: Apply pretty-printer to generated code\n"
				+ "preference page box: Generate code automatically on save\nok: true\nworkspace generates on save: true\n"), probe);
	}
}
