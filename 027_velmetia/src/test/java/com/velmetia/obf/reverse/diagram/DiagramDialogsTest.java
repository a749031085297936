package com.velmetia.obf.reverse.diagram;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;

import org.eclipse.core.resources.IFile;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

/**
 * The name suggested for a package's diagram file: the model file's name as a prefix when the
 * package is in a model resource, then the packages from below the chosen root down to it.
 */
class DiagramDialogsTest {

	private final IFile modelFile = (IFile) Proxy.newProxyInstance(IFile.class.getClassLoader(), new Class<?>[] { IFile.class },
			(proxy, method, args) -> method.getName().equals("getName") ? "shop.uml" : null);

	@Test
	void nameRunsFromBelowTheChosenRootToThePackage() {
		Model model = UMLFactory.eINSTANCE.createModel();
		model.setName("shop");
		Package a = model.createNestedPackage("a");
		Package b = a.createNestedPackage("b");
		Resource resource = new ResourceImpl(URI.createURI("shop.uml"));
		resource.getContents().add(model);

		assertEquals("shop_a.b.umlcd", DiagramDialogs.buildDiagramFileName(b, model, modelFile).toString());
		assertEquals("shop_b.umlcd", DiagramDialogs.buildDiagramFileName(b, a, modelFile).toString());
		// the chosen root itself gives only the prefix
		assertEquals("shop_.umlcd", DiagramDialogs.buildDiagramFileName(a, a, modelFile).toString());
	}

	@Test
	void aPackageInNoResourceGetsNoPrefix() {
		Model model = UMLFactory.eINSTANCE.createModel();
		Package a = model.createNestedPackage("a");

		assertEquals("a.umlcd", DiagramDialogs.buildDiagramFileName(a, model, modelFile).toString());
	}
}
