package com.velmetia.obf.mapping;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.obf.mapping.probe.MappingProbe;
import com.velmetia.obf.wizard.ClassDiagramFileWizardIT;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the desktop program as ClassDiagramFileWizardIT does; a probe installed from the OSGi
 * console (MappingProbe) builds the class diagram's mapper as the diagram editor does and maps a
 * model of two classes, an attribute, an operation with its parameters and an association onto a new class diagram.
 */
class ClassDiagramMappingIT {

	@TempDir
	Path tmp;

	@Test
	void theClassDiagramsMapperGivesEachClassANodeWithItsAttributesAndTheAssociationAnEdge() throws Exception {
		Path workspace = Files.createDirectories(tmp.resolve("workspace"));
		String probeResult = ClassDiagramFileWizardIT.runProbe(tmp, workspace, MappingProbe.class, "com.velmetia.obf.mapping.probe");
		assertTrue(probeResult.contains("mapping plug-in started: true"), probeResult);
		assertTrue(probeResult.contains("node Class Order attributes [number, customer] operations [total]"), probeResult);
		assertTrue(probeResult.contains("node Class Customer attributes [] operations []"), probeResult);
		// the operation's parameter (not its return parameter) with its default value, mapped again when the value's text changes
		assertTrue(probeResult.contains("parameters of total: [discount = 0]\ndefault changed: [discount = 5]"), probeResult);
		assertTrue(probeResult.contains("edge AssociationEndPair Association from Order to Customer ends customer, orders"), probeResult);
		// PackageMapper2: the class of a nested package becomes one of the package node's owned types
		assertTrue(probeResult.contains("package node sales owns [Invoice]"), probeResult);
		// GeneralizationRefresher: a class nested in a shown class is joined to it by a containment edge
		assertTrue(probeResult.contains("Order contains [Line]"), probeResult);
	}
}
