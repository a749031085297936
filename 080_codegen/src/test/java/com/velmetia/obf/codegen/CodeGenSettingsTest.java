package com.velmetia.obf.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

class CodeGenSettingsTest {

	@Test
	void anElementTakesTheTargetFolderOfItsNearestOwnerAndHasNoneWithoutOne() {
		Model model = UMLFactory.eINSTANCE.createModel();
		org.eclipse.uml2.uml.Class order = model.createNestedPackage("orders").createOwnedClass("Order", false);
		assertNull(CodeGenSettings.getCodegenDirectory(order, true));
		CodeGenSettings.setCodegenDirectory(model, "/shop/src");
		assertEquals("/shop/src", CodeGenSettings.getCodegenDirectory(order, true));
		// not its own: the tab shows it as inherited
		assertNull(CodeGenSettings.getCodegenDirectory(order, false));
	}
}
