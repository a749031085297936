package com.velmetia.ecore.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

class UmlToEcoreConverterTest {

	/**
	 * The export converts a model with the exporter's default options: the root package, which
	 * holds only a subpackage, is discarded and the subpackage becomes the exported root.
	 */
	@Test
	void exportsSubpackageOfEmptyRootWithDefaultOptions() {
		Model model = UMLFactory.eINSTANCE.createModel();
		model.setName("root");
		Package shop = model.createNestedPackage("shop");
		shop.createOwnedClass("Item", false).createOwnedOperation("price", null, null);

		Map<String, String> options = new HashMap<String, String>();
		UmlGenModelExporter.setDefaultOptions(options);
		Collection<? extends EObject> result = new UmlToEcoreConverter(null).convert(
				Collections.singletonList(model), options, new BasicDiagnostic(), new HashMap<Object, Object>());

		assertEquals(1, result.size());
		EPackage exported = (EPackage) result.iterator().next();
		assertEquals("shop", exported.getName());
		assertTrue(exported.getESuperPackage() == null);
		EClass item = (EClass) exported.getEClassifier("Item");
		assertNotNull(item);
		assertEquals("price", item.getEOperations().get(0).getName());
	}
}
