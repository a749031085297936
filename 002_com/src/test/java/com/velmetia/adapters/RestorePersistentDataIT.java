package com.velmetia.adapters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.adapters.restoreprobe.RestoreProbe;
import com.velmetia.umllab.intro.ProbeBundle;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the desktop program as the README does and, through a probe installed from the console
 * (RestoreProbe), loads the code writing information of a small model after one of its two
 * generated files changed, which restores the model's code details.
 */
class RestorePersistentDataIT {

	@TempDir
	Path tmp;

	@Test
	void changedGeneratedFileIsOfferedForReengineering() throws Exception {
		Path workspace = tmp.resolve("workspace");
		Path shop = Files.createDirectories(workspace.resolve("shop/src/shop"));
		Files.writeString(workspace.resolve("shop/.project"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<projectDescription><name>shop</name>"
				+ "<comment></comment><projects></projects><buildSpec></buildSpec><natures></natures></projectDescription>\n");
		Files.writeString(workspace.resolve("shop/shop.uml"), String.join("\n", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
				"<uml:Model xmi:version=\"20131001\" xmlns:xmi=\"http://www.omg.org/spec/XMI/20131001\" xmlns:uml=\"http://www.eclipse.org/uml2/5.0.0/UML\" xmi:id=\"m\" name=\"shop\">",
				"  <packagedElement xmi:type=\"uml:Class\" xmi:id=\"c\" name=\"Customer\"/>",
				"  <packagedElement xmi:type=\"uml:Class\" xmi:id=\"o\" name=\"Order\"/>", "</uml:Model>", ""));
		Files.writeString(shop.resolve("Customer.java"), "package shop;\n\npublic class Customer {\n}\n");
		Files.writeString(shop.resolve("Order.java"), "package shop;\n\npublic class Order {\n}\n");
		String[] run = ProbeBundle.run(tmp, workspace, RestoreProbe.class, "com.velmetia.adapters.restoreprobe");
		String probeResult = run[0], log = run[1];
		// the restore that the code details listener runs finds Order.java changed since its
		// stamp and offers it alone for re-engineering, as a modified file; Customer.java is
		// unchanged and only gets back the checksum that the loaded information lacks; the
		// dialog's choice (no new files) is kept where the model's preferences read it
		assertEquals(List.of("offered changed Order.java", "Customer.java checksum of the file",
				"Order.java checksum unknown", "import confirmed", "new files false", "done"),
				probeResult.lines().toList(), probeResult + log);
	}
}
