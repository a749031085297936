package com.velmetia.linking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.obf.model.ModelElementHolder;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

class LinkProvidersTest {

	private final Model model = UMLFactory.eINSTANCE.createModel();

	LinkProvidersTest() {
		model.setName("shop");
		Resource resource = new XMIResourceImpl(URI.createURI("platform:/resource/shop/shop.uml"));
		new ResourceSetImpl().getResources().add(resource);
		resource.getContents().add(model);
	}

	@Test
	void selectedDiagramElementResolvesToItsDiagramTarget() {
		ModelElementHolder holder = () -> model.createOwnedClass("Order", false);
		UmlElementLinkProvider provider = new UmlElementLinkProvider();

		assertTrue(provider.matches(holder));
		LinkEnd target = provider.adapt(holder);

		assertEquals(ElementType.DIAGRAM, target.getType());
		assertEquals("platform:/resource/shop/shop.uml", target.getPath());
		assertEquals("shop::Order", target.getFragment());
	}

	@Test
	void unnamedOrMissingElementsGetNoTarget() {
		UmlElementLinkProvider provider = new UmlElementLinkProvider();

		assertNull(provider.adapt((ModelElementHolder) () -> model.createOwnedComment()));
		assertNull(provider.adapt((ModelElementHolder) () -> null));
		assertFalse(provider.matches(model));
	}

	@Test
	void aResourceWithoutANamedRootGetsNoEnd() {
		ResourceLinkProvider provider = new ResourceLinkProvider();
		Resource empty = new XMIResourceImpl(URI.createURI("platform:/resource/shop/empty.uml"));

		assertTrue(provider.matches(empty));
		assertNull(provider.adapt(empty));
		empty.getContents().add(UMLFactory.eINSTANCE.createComment());
		assertNull(provider.adapt(empty));
		assertFalse(provider.matches(model));
	}
}
