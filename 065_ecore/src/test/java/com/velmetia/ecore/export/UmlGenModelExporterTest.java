package com.velmetia.ecore.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

class UmlGenModelExporterTest {

	@Test
	void defaultOptionsKeepValuesTheCallerSet() {
		Map<String, String> options = new HashMap<String, String>();
		options.put("EMPTY_ROOT_PACKAGES", "PROCESS");
		UmlGenModelExporter.setDefaultOptions(options);

		assertEquals("PROCESS", options.get("EMPTY_ROOT_PACKAGES"));
		assertEquals("PROCESS", options.get("ECORE_BASE_TYPES"));
		assertEquals("REPORT", options.get("DUPLICATE_OPERATIONS"));
	}

	/**
	 * The GenModel location is recorded on the package, read back as a workspace path, and removing
	 * it drops the then empty annotation.
	 */
	@Test
	void genModelUriAnnotationRoundTrip() {
		Model model = UMLFactory.eINSTANCE.createModel();
		URI genModelUri = URI.createPlatformResourceURI("/proj/model/My Model.genmodel", true);

		UmlGenModelExporter.setGenModelUri(model, genModelUri);
		assertEquals(genModelUri, UmlGenModelExporter.getGenModelUri(model));
		assertEquals("/proj/model/My Model.genmodel", UmlGenModelExporter.getGenModelPath(model).toString());

		UmlGenModelExporter.removeGenModelUri(model);
		assertNull(UmlGenModelExporter.getGenModelUri(model));
		assertTrue(model.getEAnnotations().isEmpty());
	}
}
