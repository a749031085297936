package com.velmetia.obf.jz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FieldHandler;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EPackageRegistryImpl;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.resource.UMLResource;
import org.eclipse.uml2.uml.resources.util.UMLResourcesUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Stereotype values of UML elements read and written through the handlers of a defined profile.
 */
class StereotypeClassHandlerTest {

	private Profile profile;
	private Stereotype entity;
	private Stereotype base;
	private Model model;
	private DefaultFeatureAccessModule fam;

	@BeforeEach
	void setUp() {
		ResourceSet resourceSet = new ResourceSetImpl();
		UMLResourcesUtil.init(resourceSet);
		org.eclipse.uml2.uml.Package metamodel = (org.eclipse.uml2.uml.Package) resourceSet
				.getResource(URI.createURI(UMLResource.UML_METAMODEL_URI), true).getContents().get(0);
		org.eclipse.uml2.uml.Package types = (org.eclipse.uml2.uml.Package) resourceSet
				.getResource(URI.createURI(UMLResource.UML_PRIMITIVE_TYPES_LIBRARY_URI), true).getContents().get(0);
		Class classMetaclass = (Class) metamodel.getOwnedType(UMLPackage.Literals.CLASS.getName());

		profile = UMLFactory.eINSTANCE.createProfile();
		profile.setName("Persistence");
		profile.setURI("http://velmetia.test/persistence");
		resourceSet.createResource(URI.createURI("mem:/persistence.profile.uml")).getContents().add(profile);
		profile.createMetaclassReference(classMetaclass);
		base = profile.createOwnedStereotype("Stored", true);
		base.createExtension(classMetaclass, false);
		entity = profile.createOwnedStereotype("Entity", false);
		entity.createGeneralization(base);
		PrimitiveType string = (PrimitiveType) types.getOwnedType("String");
		base.createOwnedAttribute("schema", string);
		entity.createOwnedAttribute("table", string);
		profile.define();

		model = UMLFactory.eINSTANCE.createModel();
		model.setName("shop");
		resourceSet.createResource(URI.createURI("mem:/shop.uml")).getContents().add(model);
		model.applyProfile(profile);

		EPackage.Registry registry = new EPackageRegistryImpl();
		EPackage definition = profile.getDefinition();
		registry.put(definition.getNsURI(), definition);
		fam = new DefaultFeatureAccessModule();
		fam.getFactoryModules().add(new UmlPackageHandlerFactory(fam, registry));
	}

	private ClassHandler handlerOf(Stereotype stereotype) throws ClassNotFoundException {
		EClass definition = (EClass) profile.getDefinition(stereotype);
		return fam.getClassHandlerForType(definition);
	}

	@Test
	void stereotypeValuesAreWrittenToTheApplicationAppliedOnDemand() throws Exception {
		Class customer = model.createOwnedClass("Customer", false);
		ClassHandler entityHandler = handlerOf(entity);
		assertTrue(entityHandler instanceof StereotypeClassHandler);
		FieldHandler table = entityHandler.getField("table");
		assertTrue(table instanceof StereotypeFieldHandler);

		assertNull(table.read(customer));
		assertTrue(customer.getAppliedStereotypes().isEmpty());

		table.alter(customer, null, null, "CUSTOMERS");
		assertTrue(customer.isStereotypeApplied(entity));
		assertEquals("CUSTOMERS", customer.getValue(entity, "table"));
		assertEquals("CUSTOMERS", table.read(customer));
	}

	@Test
	void applicableElementsAreInstancesOfTheStereotype() throws Exception {
		ClassHandler entityHandler = handlerOf(entity);
		assertTrue(entityHandler.isInstance(model.createOwnedClass("Order", false)));
		assertFalse(entityHandler.isInstance(model));
	}

	@Test
	void inheritedValuesGoToTheApplicationOfAnAppliedSubStereotype() throws Exception {
		Class customer = model.createOwnedClass("Customer", false);
		FieldHandler schema = handlerOf(base).getField("schema");
		assertThrows(StereotypeFieldHandler.StereotypeException.class,
				() -> schema.alter(customer, null, null, "main"));

		handlerOf(entity).getField("table").alter(customer, null, null, "CUSTOMERS");
		schema.alter(customer, null, null, "main");
		assertEquals("main", customer.getValue(entity, "schema"));
		assertEquals("main", schema.read(customer));
	}
}
