package com.velmetia.obf.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.codegen.reverse.probe.ReverseProbe;

import com.velmetia.obf.handlers.roundtripprobe.RoundTripProbe;
import com.velmetia.obf.wizard.ClassDiagramFileWizardIT;
import com.velmetia.umllab.intro.ProbeBundle;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the desktop program on a workspace with the project "shop"; a probe installed from the
 * OSGi console runs "Round Trip..." on it.
 */
class RoundTripIT {

	@TempDir
	Path tmp;

	@Test
	void theRoundTripLicenceCheckRefusesAndShowsTheLicenceInsteadOfTheWizard() throws Exception {
		Path workspace = tmp.resolve("workspace");
		ClassDiagramFileWizardIT.project(workspace, "shop");
		String probeResult = ClassDiagramFileWizardIT.runProbe(tmp, workspace, RoundTripProbe.class, "com.velmetia.obf.handlers.roundtripprobe");
		List<String> lines = probeResult.lines().collect(Collectors.toList());
		// no licence and a trial that does not start: the licence information opens, no wizard
		assertEquals(List.of("command: Round Trip...", "executed", "dialog WorkbenchPreferenceDialog page CoreDiagramsLicenseDetailsPage", "done"),
				lines, probeResult);
	}

	@Test
	void aFieldAndAMethodRemovedFromAParsedFileLeaveTheModelBehindTheRoundTripGeneratorsCheck() throws Exception {
		Path workspace = tmp.resolve("workspace");
		Path shop = Files.createDirectories(ClassDiagramFileWizardIT.project(workspace, "shop").resolve("src/shop"));
		Files.writeString(workspace.resolve("shop/shop.uml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<uml:Model xmi:version=\"20131001\" "
				+ "xmlns:xmi=\"http://www.omg.org/spec/XMI/20131001\" xmlns:uml=\"http://www.eclipse.org/uml2/5.0.0/UML\" xmi:id=\"m\" name=\"shop\"/>\n");
		Files.writeString(workspace.resolve("shop/notes.txt"), "shop notes\n");
		Files.writeString(shop.resolve("Customer.java"), "package shop;\n\npublic class Customer {\n}\n");
		String order = "package shop;\n\npublic class Order {\n\nprivate Customer customer;\n\nprivate String note;\n\n"
				+ "public void ship(String address) {\n}\n\npublic void pay() {\n}\n}\n";
		Files.writeString(shop.resolve("Order.java"), order);
		// Order.java as the probe changes it after the first parse: field note and method pay removed
		Files.writeString(workspace.resolve("shop/removed.txt"), order.replace("private String note;\n\n", "").replace("\n\npublic void pay() {\n}", ""));
		String probeResult = ProbeBundle.run(tmp, workspace, ReverseProbe.class, "com.velmetia.codegen.reverse.probe")[0];
		List<String> lines = probeResult.lines().collect(Collectors.toList());
		// the first parse gives Order its members; the second parse's update detects the elements to
		// delete with the round-trip generator (not with the Ecore export, also a registered code
		// generator, which it failed to cast) behind the generator's licence check: the generation of
		// Order.java (whose layout the parse keeps under the class, not the model) leaves out the
		// members its text no longer holds, and those leave the model
		int first = lines.indexOf("behind the check: class Order [customer:Customer, note:String, ship[address:String], pay[]]");
		int generator = lines.indexOf("generator RoundtripGenerator");
		assertTrue(first > 0 && generator > first, probeResult);
		List<String> second = lines.subList(generator, lines.size());
		assertTrue(second.stream().anyMatch(l -> l.startsWith("behind the check: model update Status OK")), probeResult);
		assertTrue(second.contains("behind the check: class Order [customer:Customer, ship[address:String]]")
				&& second.contains("behind the check: package shop::shop [Class Customer, Class Order, Association ]"), probeResult);
	}
}
