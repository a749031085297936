package com.velmetia.obf.navigator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.edit.provider.ItemProviderAdapter;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

/**
 * The model explorer's labels and order on a small UML model: the tree's label provider moves
 * stereotype names behind the element name and leaves out those already shown as keywords, and
 * the tree's sorter puts named elements first, by name.
 */
class ModelExplorerLabelsTest {

	/** An item label provider whose labels are computed by a function. */
	private static final class ItemLabels extends ItemProviderAdapter implements IItemLabelProvider {
		private final Function<Object, String> label;

		ItemLabels(AdapterFactory factory, Function<Object, String> label) {
			super(factory);
			this.label = label;
		}

		@Override
		public String getText(Object object) {
			return label.apply(object);
		}
	}

	/** An adapter factory whose item labels are computed by the given function. */
	private static AdapterFactory itemLabels(final Function<Object, String> label) {
		return new AdapterFactoryImpl() {
			@Override
			public boolean isFactoryForType(Object type) {
				return type == IItemLabelProvider.class;
			}

			@Override
			protected Adapter createAdapter(Notifier target) {
				return new ItemLabels(this, label);
			}
		};
	}

	/** The explorer's label provider over labels in the UML item providers' form "<<stereotypes>> <type> name". */
	private static StereotypeLabelProvider treeLabels(boolean hideQualifiedNames) {
		AdapterFactory uml = itemLabels(object -> "<<Entity, Persistent>> <"
				+ ((NamedElement) object).eClass().getName() + "> " + ((NamedElement) object).getName());
		return new StereotypeLabelProvider(null, uml, null, null, null, hideQualifiedNames);
	}

	@Test
	void treeLabelsShowStereotypesAfterTheNameAndLeaveOutThoseShownAsKeywords() {
		Model model = UMLFactory.eINSTANCE.createModel();
		model.setName("shop");
		org.eclipse.uml2.uml.Class customer = model.createOwnedClass("Customer", false);
		org.eclipse.uml2.uml.Class order = model.createOwnedClass("Order", false);
		order.addKeyword("entity");

		assertEquals("Customer \u00abEntity, Persistent\u00bb", treeLabels(false).getText(customer));
		// "entity" is a keyword of the class already, so only the other stereotype is named and an
		// ellipsis stands for the one left out.
		assertEquals("Order \u00abPersistent, \u2026\u00bb", treeLabels(false).getText(order));
		// With qualified names hidden, the stereotype names are kept as given.
		assertEquals("Order \u00abEntity, Persistent\u00bb", treeLabels(true).getText(order));
	}

	@Test
	void labelsWithoutStereotypesStayAsTheyAre() {
		Comment note = UMLFactory.eINSTANCE.createComment();
		StereotypeLabelProvider provider = new StereotypeLabelProvider(null, itemLabels(object -> "a note"),
				null, null, null, false);
		assertEquals("a note", provider.getText(note));
	}

	@Test
	void treeSorterPutsNamedElementsFirstInNameOrder() {
		Model model = UMLFactory.eINSTANCE.createModel();
		model.setName("shop");
		org.eclipse.uml2.uml.Class order = model.createOwnedClass("Order", false);
		org.eclipse.uml2.uml.Class customer = model.createOwnedClass("Customer", false);
		Comment note = model.createOwnedComment();

		List<Object> elements = Arrays.<Object>asList(note, order, customer);
		NamedElementSorter sorter = new NamedElementSorter();
		elements.sort((a, b) -> sorter.compare(null, a, b));
		assertEquals(Arrays.<Object>asList(customer, order, note), elements);

		// Sorting by qualified name groups elements by their owning namespace first.
		org.eclipse.uml2.uml.Class account = model.createNestedPackage("billing").createOwnedClass("Account", false);
		List<Object> byQualifiedName = Arrays.<Object>asList(order, account, customer);
		QualifiedNameSorter qualified = new QualifiedNameSorter();
		byQualifiedName.sort((a, b) -> qualified.compare(null, a, b));
		assertEquals(Arrays.<Object>asList(account, customer, order), byQualifiedName);
	}
}
