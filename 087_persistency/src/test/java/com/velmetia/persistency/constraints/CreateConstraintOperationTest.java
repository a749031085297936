package com.velmetia.persistency.constraints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.persistency.constraints.CreateConstraintOperation.ConstraintData;
import com.velmetia.persistency.constraints.CreateConstraintOperation.ConstraintKind;
import com.velmetia.uml.messages.UmlLabPlugin;

import java.util.Arrays;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.resource.UMLResource;
import org.eclipse.uml2.uml.resources.util.UMLResourcesUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Database constraints created on a small UML model with a Persistency profile.
 */
class CreateConstraintOperationTest {

	private ResourceSet resourceSet;
	private Profile profile;
	private Model model;
	private Class customer;
	private UmlLabPlugin core;

	@BeforeEach
	void setUp() throws Exception {
		core = new UmlLabPlugin();
		core.start(null);
		resourceSet = new ResourceSetImpl();
		UMLResourcesUtil.init(resourceSet);
		org.eclipse.uml2.uml.Package metamodel = (org.eclipse.uml2.uml.Package) resourceSet
				.getResource(URI.createURI(UMLResource.UML_METAMODEL_URI), true).getContents().get(0);
		Class constraintMetaclass = (Class) metamodel.getOwnedType(UMLPackage.Literals.CONSTRAINT.getName());

		profile = UMLFactory.eINSTANCE.createProfile();
		profile.setName("Persistency");
		profile.setURI("http://velmetia.test/persistency");
		resourceSet.createResource(URI.createURI("mem:/persistency.profile.uml")).getContents().add(profile);
		profile.createMetaclassReference(constraintMetaclass);
		profile.createOwnedStereotype("PrimaryKey", false).createExtension(constraintMetaclass, false);
		profile.define();

		model = UMLFactory.eINSTANCE.createModel();
		model.setName("shop");
		resourceSet.createResource(URI.createURI("mem:/shop.uml")).getContents().add(model);
		customer = model.createOwnedClass("Customer", false);
		customer.createOwnedAttribute("id", null);
		customer.createOwnedAttribute("name", null);
	}

	@AfterEach
	void tearDown() throws Exception {
		core.stop(null);
	}

	private IStatus create(ConstraintKind kind, Property... properties) throws Exception {
		// Without a running platform there is no editing domain to open a write transaction on, so
		// the operation runs directly.
		return new CreateConstraintOperation(new ConstraintData(kind, Arrays.asList(properties))) {
			@Override
			protected AccessMode defaultAccessMode() {
				return AccessMode.NONE;
			}
		}.execute(new NullProgressMonitor(), null);
	}

	@Test
	void primaryKeyIsAStereotypedConstraintInTheClassifiersPackage() throws Exception {
		model.applyProfile(profile);
		Property id = customer.getOwnedAttribute("id", null);

		assertEquals(IStatus.OK, create(ConstraintKind.PRIMARY_KEY, id).getSeverity());

		Constraint constraint = (Constraint) model.getPackagedElements().stream()
				.filter(e -> e instanceof Constraint).findFirst().orElseThrow();
		assertEquals(Arrays.asList(id), constraint.getConstrainedElements());
		Stereotype primaryKey = constraint.getAppliedStereotype("Persistency::PrimaryKey");
		assertNotNull(primaryKey);
	}

	@Test
	void refusesPropertiesOfDifferentClassifiersAndModelsWithoutTheProfile() throws Exception {
		Class order = model.createOwnedClass("Order", false);
		IStatus mixed = create(ConstraintKind.PRIMARY_KEY, customer.getOwnedAttribute("id", null),
				order.createOwnedAttribute("number", null));
		assertEquals(IStatus.ERROR, mixed.getSeverity());
		assertTrue(mixed.getMessage().contains("same classifier"));

		IStatus noProfile = create(ConstraintKind.PRIMARY_KEY, customer.getOwnedAttribute("id", null));
		assertEquals(IStatus.ERROR, noProfile.getSeverity());
		assertTrue(noProfile.getMessage().contains("profile"));

		IStatus empty = create(ConstraintKind.PRIMARY_KEY);
		assertEquals(IStatus.ERROR, empty.getSeverity());
		assertTrue(empty.getMessage().contains("children of a classifier"));
	}
}
