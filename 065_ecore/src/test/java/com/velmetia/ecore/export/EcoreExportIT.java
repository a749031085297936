package com.velmetia.ecore.export;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.ecore.export.probe.EcoreExportProbe;
import com.velmetia.obf.wizard.ClassDiagramFileWizardIT;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the desktop program as ClassDiagramFileWizardIT does, on a workspace with the project
 * "shop" and its models shop.uml and store.uml; EcoreExportProbe, installed from the OSGi console,
 * exports their packages to Ecore.
 */
class EcoreExportIT {

	@TempDir
	Path tmp;

	@Test
	void aPackageExportsToAnEcoreModelAndAGenModelBehindTheEmfLicenceCheck() throws Exception {
		Path workspace = tmp.resolve("workspace");
		Path shop = ClassDiagramFileWizardIT.project(workspace, "shop");
		Files.writeString(shop.resolve("shop.uml"), String.join("\n", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
				"<uml:Model xmi:version=\"20131001\" xmlns:xmi=\"http://www.omg.org/spec/XMI/20131001\" xmlns:uml=\"http://www.eclipse.org/uml2/5.0.0/UML\" xmi:id=\"m\" name=\"shop\">",
				"  <packagedElement xmi:type=\"uml:Package\" xmi:id=\"p\" name=\"orders\" URI=\"http://shop/orders\">",
				"    <packagedElement xmi:type=\"uml:Class\" xmi:id=\"c1\" name=\"Order\">",
				"      <ownedAttribute xmi:id=\"a1\" name=\"amount\">",
				"        <type xmi:type=\"uml:PrimitiveType\" href=\"pathmap://UML_LIBRARIES/UMLPrimitiveTypes.library.uml#Integer\"/>",
				"      </ownedAttribute>", "    </packagedElement>",
				"    <packagedElement xmi:type=\"uml:Enumeration\" xmi:id=\"e1\" name=\"State\">",
				"      <ownedLiteral xmi:id=\"l1\" name=\"OPEN\"/>", "      <ownedLiteral xmi:id=\"l2\" name=\"SHIPPED\"/>",
				"    </packagedElement>", "  </packagedElement>", "</uml:Model>", ""));
		Files.writeString(shop.resolve("store.uml"), String.join("\n", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
				"<uml:Model xmi:version=\"20131001\" xmlns:xmi=\"http://www.omg.org/spec/XMI/20131001\" xmlns:uml=\"http://www.eclipse.org/uml2/5.0.0/UML\" xmi:id=\"m\" name=\"store\">",
				"  <packagedElement xmi:type=\"uml:Package\" xmi:id=\"s\" name=\"sales\" URI=\"http://store/sales\">",
				"    <packagedElement xmi:type=\"uml:Class\" xmi:id=\"c1\" name=\"Invoice\">",
				"      <ownedAttribute xmi:id=\"a1\" name=\"item\" type=\"c2\"/>", "    </packagedElement>", "  </packagedElement>",
				"  <packagedElement xmi:type=\"uml:Package\" xmi:id=\"t\" name=\"stock\" URI=\"http://store/stock\">",
				"    <packagedElement xmi:type=\"uml:Class\" xmi:id=\"c2\" name=\"Item\"/>", "  </packagedElement>", "</uml:Model>", ""));
		String probe = ClassDiagramFileWizardIT.runProbe(tmp, workspace, EcoreExportProbe.class, "com.velmetia.ecore.export.probe");
		// the Ecore code generator's licence check refuses: nothing is exported, nothing on save
		assertTrue(probe.contains("package: shop::orders\ngenerator Eclipse EMF/Ecore Code Generator: 0 OK\non save: false\nfiles: .project shop.uml store.uml\n"), probe);
		// behind it, the export command writes the package's Ecore model and the genmodel, and its
		// code generation step is refused by the same check
		assertTrue(probe.contains("export: 2 No license for EMF/Ecore integration available.\nfiles: .project orders.ecore shop.genmodel shop.uml store.uml\n"
				+ "genmodel of the package: /shop/shop.genmodel\n"), probe);
		String ecore = Files.readString(shop.resolve("orders.ecore"));
		assertTrue(ecore.contains("name=\"orders\" nsURI=\"http://shop/orders\""), ecore);
		assertTrue(ecore.contains("<eClassifiers xsi:type=\"ecore:EClass\" name=\"Order\">"), ecore);
		assertTrue(ecore.contains("xsi:type=\"ecore:EAttribute\" name=\"amount\"") && ecore.contains("Ecore#//EInt"), ecore);
		assertTrue(ecore.contains("<eLiterals name=\"OPEN\"/>\n    <eLiterals name=\"SHIPPED\" value=\"1\"/>"), ecore);
		String genModel = Files.readString(shop.resolve("shop.genmodel"));
		assertTrue(genModel.contains("importerID=\"org.eclipse.uml2.uml.ecore.importer\""), genModel);
		assertTrue(genModel.contains("<genClasses ecoreClass=\"orders.ecore#//Order\">"), genModel);
		assertTrue(genModel.contains("<genEnums typeSafeEnumCompatible=\"false\" ecoreEnum=\"orders.ecore#//State\">"), genModel);
		// a package that refers to another one of its model is not exported without the wizard
		assertTrue(probe.contains("not exported: The operation was interrupted due to an exception ('Additional models selected for export').\n"
				+ "Check the log for further details.\nfiles: .project orders.ecore shop.genmodel shop.uml store.uml\n"), probe);
		// Export to Ecore on a package of that model opens the export wizard
		// (a slow load may show the workbench's progress dialog first)
		assertTrue(probe.matches("(?s).*files: \\.project orders\\.ecore shop\\.genmodel shop\\.uml store\\.uml\n(dialog: Progress Information\n)?dialog: GenModelImportWizard\n.*"), probe);
	}
}
