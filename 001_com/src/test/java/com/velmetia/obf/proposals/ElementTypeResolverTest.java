package com.velmetia.obf.proposals;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

import com.velmetia.obf.scope.ScopeRequest;

/**
 * A type name typed in the diagram that no searched scope holds is looked up in the libraries
 * loaded beside the model (the type direct edit's second lookup).
 */
class ElementTypeResolverTest {

	private static Resource add(ResourceSet set, String name, Model model) {
		Resource resource = new ResourceImpl(URI.createURI(name));
		resource.getContents().add(model);
		set.getResources().add(resource);
		return resource;
	}

	@Test
	void externalTypesComeFromTheResourcesBesideTheScope() {
		ResourceSet set = new ResourceSetImpl();
		Model model = UMLFactory.eINSTANCE.createModel();
		model.setName("m");
		add(set, "m.uml", model);
		Model library = UMLFactory.eINSTANCE.createModel();
		library.setName("lib");
		PrimitiveType string = library.createOwnedPrimitiveType("String");
		add(set, "lib.uml", library);

		ElementTypeResolver resolver = ElementTypeResolver.of();
		ScopeRequest scope = new ScopeRequest(ScopeRequest.MODEL, model, null);
		assertSame(string, resolver.findExternalType("String", scope));
		assertSame(string, resolver.findExternalType("lib::String", scope));
		assertNull(resolver.findExternalType("Integer", scope));

		// a model outside any resource set has nothing beside it
		Model alone = UMLFactory.eINSTANCE.createModel();
		assertNull(resolver.findExternalType("String", new ScopeRequest(ScopeRequest.MODEL, alone, null)));
	}
}
