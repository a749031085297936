package com.velmetia.obf.roundtrip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.obf.roundtrip.usageprobe.UsageProbe;
import com.velmetia.umllab.intro.ProbeBundle;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the desktop program as the README does and, through a probe installed from the console
 * (UsageProbe), runs the reverse engine's usage analysis on two source files of a small model.
 */
class UsageAnalysisIT {

	@TempDir
	Path tmp;

	@Test
	void usagesInGeneratedCodeAreRegisteredForTheirElement() throws Exception {
		Path workspace = tmp.resolve("workspace");
		Path shop = Files.createDirectories(workspace.resolve("shop/src/shop"));
		Files.writeString(workspace.resolve("shop/.project"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<projectDescription><name>shop</name>"
				+ "<comment></comment><projects></projects><buildSpec></buildSpec><natures></natures></projectDescription>\n");
		Files.writeString(workspace.resolve("shop/shop.uml"), String.join("\n", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
				"<uml:Model xmi:version=\"20131001\" xmlns:xmi=\"http://www.omg.org/spec/XMI/20131001\" xmlns:uml=\"http://www.eclipse.org/uml2/5.0.0/UML\" xmi:id=\"m\" name=\"shop\">",
				"  <packagedElement xmi:type=\"uml:Class\" xmi:id=\"c\" name=\"Customer\"/>",
				"  <packagedElement xmi:type=\"uml:Class\" xmi:id=\"o\" name=\"Order\">",
				"    <ownedOperation xmi:id=\"s\" name=\"ship\"/>", "  </packagedElement>", "</uml:Model>", ""));
		Files.writeString(shop.resolve("Customer.java"), "package shop;\n\npublic class Customer {\n}\n");
		String order = "package shop;\n\npublic class Order {\n\n\tprivate Customer customer;\n\n"
				+ "\tpublic void ship(String address) {\n\t\tCustomer c = customer;\n\t}\n}\n";
		Files.writeString(shop.resolve("Order.java"), order);
		String[] run = ProbeBundle.run(tmp, workspace, UsageProbe.class, "com.velmetia.obf.roundtrip.usageprobe");
		String probeResult = run[0], log = run[1];
		// the operation executor makes the analysis and its workers from the factories that the
		// reverse plug-in registers; the use of Customer inside ship is registered for Customer,
		// its offset counted from the start of ship's generated stretch; the field's use lies in
		// no generated stretch and is dropped; the reverse engineering API gives the occurrence
		// at its place in the file
		int inShip = order.indexOf("Customer c =") - order.indexOf("\tpublic void ship");
		int at = order.indexOf("Customer c =");
		assertEquals(List.of("analysis ok", "usage Order.java @" + inShip + " in ship: \tpublic void ship(String address) {",
				"occurrence Order.java " + at + ".." + (at + "Customer".length()) + " in ship", "done"),
				probeResult.lines().toList(), probeResult + log);
		assertTrue(log.contains("!MESSAGE Did not find model element representing usage in 'Order.java' @" + order.indexOf("Customer customer")), log);
	}
}
