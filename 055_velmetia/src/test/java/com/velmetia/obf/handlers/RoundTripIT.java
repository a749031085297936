package com.velmetia.obf.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velmetia.obf.handlers.roundtripprobe.RoundTripProbe;
import com.velmetia.obf.wizard.ClassDiagramFileWizardIT;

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
}
