package com.velmetia.obf.xpand;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.velmetia.codegen.observed.ElementRange;
import com.velmetia.codegen.observed.TypedElementRange;
import com.velmetia.linking.ElementType;
import com.velmetia.linking.LinkEnd;
import com.velmetia.linking.LinkingFacade;
import com.velmetia.linking.LinkingPlugin;
import com.velmetia.obf.layout.LayoutNode;
import com.velmetia.obf.linking.LinkStore;
import com.velmetia.obf.linking.LinkingFacadeImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.internal.xpand2.ast.Definition;
import org.eclipse.internal.xpand2.ast.Statement;
import org.eclipse.internal.xpand2.ast.TextStatement;
import org.eclipse.internal.xtend.expression.ast.DeclaredParameter;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;
import org.eclipse.internal.xtend.expression.ast.Identifier;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The range collection handler: the generator's ranges of a file become links between the file's
 * ranges, their elements and the template definitions that wrote them.
 */
class LinkWriterTest {

	private static final String SOURCE = "/shop/src/Order.java";

	@AfterEach
	void noPlugin() throws Exception {
		plugin().set(null, null);
	}

	private static Field plugin() throws Exception {
		Field instance = LinkingPlugin.class.getDeclaredField("instance");
		instance.setAccessible(true);
		return instance;
	}

	@Test
	void spansOfOneElementMergeUntilAnotherElementBreaksThem() throws Exception {
		// the plug-in's facade, outside the running program
		plugin().set(null, new LinkingPlugin());
		LinkingFacade facade = LinkingPlugin.getInstance().getFacade();
		Resource resource = new ResourceImpl(URI.createURI("platform:/resource/shop/shop.uml"));
		Model model = UMLFactory.eINSTANCE.createModel();
		model.setName("shop");
		resource.getContents().add(model);
		org.eclipse.uml2.uml.Class order = model.createOwnedClass("Order", false);
		org.eclipse.uml2.uml.Property number = order.createOwnedAttribute("number", null);

		Definition type = new Definition(new Identifier("type"), new Identifier("uml", "Class"), new DeclaredParameter[0], new Statement[0]);
		type.setFileName("java/Model.xpt");
		type.setStart(180);
		type.setEnd(836);
		List<ElementRange> ranges = new ArrayList<>();
		ranges.add(range(0, 10, order, type));
		ranges.add(range(10, 20, order, type));
		ranges.add(range(20, 30, number, type));
		ranges.add(new ElementRange(22, 24, number));
		ranges.add(range(30, 40, order, type));
		new LinkWriter().report(facade, SOURCE, ranges);

		LinkStore store = ((LinkingFacadeImpl) facade).getStore(resource);
		// 0..10 and 10..20 are one span of the class; the attribute's span ends it, and 30..40 is another
		assertNotNull(store.getOrCreateLink(ElementType.SOURCE, SOURCE, 0, 20, false));
		assertNull(store.getOrCreateLink(ElementType.SOURCE, SOURCE, 0, 10, false));
		LinkEnd element = facade.createEnd(resource, ElementType.MODEL, "platform:/resource/shop/shop.uml", "shop::Order");
		assertEquals("[Source#/shop/src/Order.java#0,20, Source#/shop/src/Order.java#30,40]",
				store.getLinkedTuplesInCategory(element, ElementType.SOURCE).toString());
		assertEquals("[Template#java::Model::type#180,836]", store.getLinkedTuplesInCategory(element, ElementType.TEMPLATE).toString());
		assertEquals("[Model#platform:/resource/shop/shop.uml#shop::Order::number]",
				store.findLinkedTuples(SOURCE, 23, 23, ElementType.MODEL).toString());
		// a plain element range, without the layout node of its statement, is no trace
		assertNull(store.getOrCreateLink(ElementType.SOURCE, SOURCE, 22, 24, false));
	}

	@Test
	void elementsOfASecondModelAreLinkedUnderThatModel() throws Exception {
		plugin().set(null, new LinkingPlugin());
		LinkingFacade facade = LinkingPlugin.getInstance().getFacade();
		Resource shopResource = new ResourceImpl(URI.createURI("platform:/resource/shop/shop.uml"));
		Model shop = UMLFactory.eINSTANCE.createModel();
		shop.setName("shop");
		shopResource.getContents().add(shop);
		Resource crmResource = new ResourceImpl(URI.createURI("platform:/resource/crm/crm.uml"));
		Model crm = UMLFactory.eINSTANCE.createModel();
		crm.setName("crm");
		crmResource.getContents().add(crm);

		Definition type = new Definition(new Identifier("type"), new Identifier("uml", "Class"), new DeclaredParameter[0], new Statement[0]);
		type.setFileName("java/Model.xpt");
		List<ElementRange> ranges = new ArrayList<>();
		ranges.add(range(0, 10, shop.createOwnedClass("Order", false), type));
		ranges.add(range(10, 20, crm.createOwnedClass("Customer", false), type));
		new LinkWriter().report(facade, SOURCE, ranges);

		LinkStore store = ((LinkingFacadeImpl) facade).getStore(crmResource);
		assertEquals("[Model#platform:/resource/crm/crm.uml#crm::Customer]",
				store.findLinkedTuples(SOURCE, 15, 15, ElementType.MODEL).toString());
	}

	private static TypedElementRange<ISyntaxElement> range(int start, int end, Object element, Definition definition) {
		TextStatement statement = new TextStatement("text", false);
		statement.setContainingDefinition(definition);
		return new TypedElementRange<>(start, end, element, null, new LayoutNode<ISyntaxElement>() {
			public ISyntaxElement getT() {
				return statement;
			}

			public boolean isInlined() {
				return false;
			}
		});
	}
}
