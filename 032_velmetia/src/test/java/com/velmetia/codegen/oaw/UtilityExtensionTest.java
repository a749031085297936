package com.velmetia.codegen.oaw;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.util.List;

import org.eclipse.emf.mwe.core.resources.ResourceLoaderFactory;
import org.eclipse.emf.mwe.core.resources.ResourceLoaderImpl;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.xtend.XtendFacade;
import org.eclipse.xtend.typesystem.uml2.UML2MetaModel;
import org.junit.jupiter.api.Test;

/**
 * The shipped Utility.ext, which templates name with «EXTENSION Utility», reaches the generator's
 * helpers.
 */
class UtilityExtensionTest {

	@Test
	void templatesCallTheGeneratorsHelpersThroughUtility() throws Exception {
		ClassLoader templates = new URLClassLoader(new URL[] { Paths.get("032_velmetia/plugin/").toUri().toURL() },
				getClass().getClassLoader());
		ResourceLoaderFactory.setCurrentThreadResourceLoader(new ResourceLoaderImpl(templates));
		try {
			XtendFacade utility = XtendFacade.create("Utility");
			utility.registerMetaModel(new UML2MetaModel());
			Model model = UMLFactory.eINSTANCE.createModel();
			org.eclipse.uml2.uml.Package orders = model.createNestedPackage("orders");
			Interface priced = orders.createOwnedInterface("Priced");
			org.eclipse.uml2.uml.Class order = orders.createOwnedClass("Order", false);
			order.createInterfaceRealization("priced", priced);

			assertEquals("ORDER_ITEM", utility.call("camelToUpperCase", "orderItem"));
			assertEquals("orders.Order", utility.call("getQualifiedName", order, model, ".", 2));
			assertEquals(List.of(priced), ((List<?>) utility.call("getInterfaces", order)).stream()
					.map(r -> ((org.eclipse.uml2.uml.InterfaceRealization) r).getContract()).toList());
		} finally {
			ResourceLoaderFactory.setCurrentThreadResourceLoader(null);
		}
	}
}
