package com.velmetia.linking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.obf.linking.LinkStore;
import com.velmetia.obf.linking.LinkingFacadeImpl;
import com.velmetia.obf.processing.Adapter2;
import com.velmetia.obf.processing.Handler;

import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.commands.IHandler;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.ISearchResultPage;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Navigation between a model element and the code generated for it, through the linking
 * plug-in's facade and the providers and handlers this plug-in registers.
 */
class NavigationTest {

	private static final String SOURCE = "/shop/src/shop/Order.java";

	private static final LinkingPlugin plugin = new LinkingPlugin();

	@BeforeAll
	static void startLinking() throws Exception {
		plugin.start((BundleContext) Proxy.newProxyInstance(NavigationTest.class.getClassLoader(),
				new java.lang.Class<?>[] { BundleContext.class }, (proxy, method, args) -> null));
	}

	@AfterAll
	static void stopLinking() throws Exception {
		plugin.stop(null);
	}

	@Test
	void selectedElementLeadsToItsCodeRangeAndTheRangeBackToTheElement() {
		Model model = UMLFactory.eINSTANCE.createModel();
		model.setName("shop");
		Resource resource = new XMIResourceImpl(URI.createURI("platform:/resource/shop/shop.uml"));
		new ResourceSetImpl().getResources().add(resource);
		resource.getContents().add(model);
		Class order = model.createOwnedClass("Order", false);

		UmlElementLinkResolver resolver = new UmlElementLinkResolver();
		assertTrue(resolver.matches(order));
		LinkEnd element = resolver.adapt(order);
		assertEquals(ElementType.MODEL, element.getType());
		assertEquals("shop::Order", element.getFragment());

		// the generator's range for the class, linked to the element in the model's store
		LinkingFacade facade = LinkingPlugin.getInstance().getFacade();
		LinkEnd range = facade.createRangeEnd(resource, ElementType.SOURCE, SOURCE, 120, 480);
		facade.createLink(resource, element, range);

		// selecting the element again resolves to the same end, which leads to the range
		assertSame(element, resolver.adapt(order));
		LinkStore store = ((LinkingFacadeImpl) facade).getStore(resource);
		assertEquals(List.of(range), new ArrayList<LinkEnd>(store.getLinkedTuplesInCategory(element, ElementType.SOURCE)));
		assertTrue(new TextFileLinkHandler().accepts(range));
		// a caret inside the generated range leads back to the element
		assertEquals(List.of(element), new ArrayList<LinkEnd>(store.findLinkedTuples(SOURCE, 300, 300, null)));
		assertTrue(new ElementLinkHandler().accepts(element));
	}

	@Test
	void handlersTakeOnlyEndsTheyCanOpen() {
		LinkEnd plainSource = new LinkEnd();
		plainSource.setType(ElementType.SOURCE);
		plainSource.setPath(SOURCE);
		LinkRange templateRange = new LinkRange();
		templateRange.setType(ElementType.TEMPLATE);
		templateRange.setPath("java::Root::Class");

		// the source handler selects a range, so an end without one is not taken
		assertFalse(new TextFileLinkHandler().accepts(plainSource));
		assertTrue(new TemplateLinkHandler().accepts(templateRange));
		assertFalse(new TemplateLinkHandler().accepts(plainSource));
		assertFalse(new TemplateLinkHandler().accepts(null));

		// a document associated with a resource is a plain end, without a range
		LinkEnd document = new LinkEnd();
		document.setType(ElementType.DOCUMENT);
		document.setPath("/shop/spec.txt");
		assertTrue(new SourceFileLinkHandler().accepts(document));
	}

	@Test
	void registeredProvidersHandlersAndSearchPageFitWhatTheirReadersExpect() throws Exception {
		// the facade keys each navigation provider by the category named in plugin.xml
		for (Element provider : elements("071_navigation/plugin/plugin.xml", "navigationProvider")) {
			Handler handler = (Handler) instance(provider);
			assertEquals(ElementType.fromString(provider.getAttribute("category")), handler.getCategory(),
					provider.getAttribute("class"));
		}
		for (Element provider : elements("071_navigation/plugin/plugin.xml", "linkProvider")) {
			assertTrue(instance(provider) instanceof Adapter2, provider.getAttribute("class"));
		}
		for (Element handler : elements("051_velmetia/plugin/plugin.xml", "handler")) {
			assertTrue(instance(handler) instanceof IHandler, handler.getAttribute("class"));
		}
		for (Element page : elements("051_velmetia/plugin/plugin.xml", "viewPage")) {
			assertTrue(instance(page) instanceof ISearchResultPage);
			assertTrue(ISearchResult.class.isAssignableFrom(java.lang.Class.forName(page.getAttribute("searchResultClass"))));
		}
	}

	private static List<Element> elements(String pluginXml, String name) throws Exception {
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(Paths.get(pluginXml).toFile())
				.getElementsByTagName(name);
		List<Element> result = new ArrayList<Element>();
		for (int i = 0; i < nodes.getLength(); i++) {
			result.add((Element) nodes.item(i));
		}
		assertFalse(result.isEmpty(), name);
		return result;
	}

	private static Object instance(Element element) throws Exception {
		return java.lang.Class.forName(element.getAttribute("class")).getDeclaredConstructor().newInstance();
	}
}
