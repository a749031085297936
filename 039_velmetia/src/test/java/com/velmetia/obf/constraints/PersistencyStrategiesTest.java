package com.velmetia.obf.constraints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.obf.persistency.PersistencyFeatureMapping;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.uml.mapping.ElementBinding;
import com.velmetia.uml.mapping.HandlerFactory;
import com.velmetia.uml.mapping.MetaclassResolver;
import com.velmetia.uml.mapping.StyledElementMapper;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.resource.UMLResource;
import org.eclipse.uml2.uml.resources.util.UMLResourcesUtil;
import org.junit.jupiter.api.Test;

/**
 * The persistency features that reverse engineering maps back onto a model with the Persistency
 * profile: a primary key read from code marks the named attribute of its class.
 */
class PersistencyStrategiesTest {

	@Test
	void aPrimaryKeyMarksTheNamedAttributeOnceClassesAreCreated() {
		ResourceSet resourceSet = new ResourceSetImpl();
		UMLResourcesUtil.init(resourceSet);
		org.eclipse.uml2.uml.Package metamodel = (org.eclipse.uml2.uml.Package) resourceSet
				.getResource(URI.createURI(UMLResource.UML_METAMODEL_URI), true).getContents().get(0);
		Class propertyMetaclass = (Class) metamodel.getOwnedType(UMLPackage.Literals.PROPERTY.getName());
		Profile profile = UMLFactory.eINSTANCE.createProfile();
		profile.setName("Persistency");
		profile.setURI("http://velmetia.test/persistency");
		resourceSet.createResource(URI.createURI("mem:/persistency.profile.uml")).getContents().add(profile);
		profile.createMetaclassReference(propertyMetaclass);
		profile.createOwnedStereotype("PrimaryKey", false).createExtension(propertyMetaclass, false);
		profile.define();
		Model model = UMLFactory.eINSTANCE.createModel();
		model.setName("shop");
		resourceSet.createResource(URI.createURI("mem:/shop.uml")).getContents().add(model);
		model.applyProfile(profile);
		Class customer = model.createOwnedClass("Customer", false);
		Property id = customer.createOwnedAttribute("id", null);

		InfoNode node = new InfoNode("customer", customer);
		ResolverContext context = new ResolverContext(ErrorReporter.create(), new NullProgressMonitor(), node);
		ElementBinding key = primaryKey(customer, "id");
		// before the classes are created the model is left as it is
		assertNull(key.evaluate(node, LoadState.COLLECTIONS, context));
		assertNull(id.getAppliedStereotype("Persistency::PrimaryKey"));
		assertSame(id, key.evaluate(node, LoadState.CREATE_CLASSES, context));
		assertNotNull(id.getAppliedStereotype("Persistency::PrimaryKey"));
		// a name that no attribute has, or a container that is no classifier, gives nothing
		assertNull(primaryKey(customer, "code").evaluate(node, LoadState.CREATE_CLASSES, context));
		assertNull(primaryKey(model.createOwnedComment(), "id").evaluate(node, LoadState.CREATE_CLASSES, context));
	}

	private static ElementBinding primaryKey(Object container, String name) {
		ElementBinding key = (ElementBinding) new PrimaryKeyStrategy().createHandler(null, null, null);
		key.putValue("eContainer", new ObjectValue(container));
		key.putValue(HandlerFactory.NAME_FEATURE, new StringValue(name));
		return key;
	}

	@Test
	void thePrimaryKeyStrategyIsAskedFirstAndTheFieldsLast() {
		List<HandlerFactory> strategies = new ArrayList<HandlerFactory>();
		HandlerFactory existing = new MetaclassResolver("UMLLabProfile::EmptyStatement");
		strategies.add(existing);
		new PersistencyFeatureMapping().setDescriptors(strategies);
		assertEquals(7, strategies.size());
		assertEquals(PrimaryKeyStrategy.class, strategies.get(0).getClass());
		assertSame(existing, strategies.get(1));
		assertEquals(List.of(StyledElementMapper.class, OverrideStrategy.class, ColumnStrategy.class,
				UniqueConstraintStrategy.class, MetaclassResolver.class),
				strategies.subList(2, 7).stream().map(Object::getClass).toList());
	}
}
