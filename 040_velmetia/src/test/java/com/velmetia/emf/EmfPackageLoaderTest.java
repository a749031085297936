package com.velmetia.emf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FieldHandler;

import java.util.Collections;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageRegistryImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Model objects read and written through the class handlers an EmfPackageLoader hands to a
 * feature access module.
 */
class EmfPackageLoaderTest {

	private EClass shelf;
	private EClass item;
	private EAttribute label;
	private EEnum state;
	private DefaultFeatureAccessModule fam;

	@BeforeEach
	void setUp() {
		EcoreFactory f = EcoreFactory.eINSTANCE;
		EPackage pkg = f.createEPackage();
		pkg.setName("store");
		pkg.setNsPrefix("store");
		pkg.setNsURI("http://velmetia.test/store");
		shelf = f.createEClass();
		shelf.setName("Shelf");
		item = f.createEClass();
		item.setName("Item");
		state = f.createEEnum();
		state.setName("State");
		EEnumLiteral open = f.createEEnumLiteral();
		open.setName("OPEN");
		state.getELiterals().add(open);
		pkg.getEClassifiers().addAll(java.util.Arrays.asList(shelf, item, state));

		label = f.createEAttribute();
		label.setName("label");
		label.setEType(EcorePackage.Literals.ESTRING);
		shelf.getEStructuralFeatures().add(label);
		EReference items = f.createEReference();
		items.setName("items");
		items.setEType(item);
		items.setUpperBound(-1);
		items.setContainment(true);
		shelf.getEStructuralFeatures().add(items);

		EPackage.Registry registry = new EPackageRegistryImpl();
		registry.put(pkg.getNsURI(), pkg);
		fam = new DefaultFeatureAccessModule();
		fam.getFactoryModules().add(new EmfPackageLoader(fam, registry, null));
	}

	@Test
	void readsAndWritesAttributesAndContainedObjects() throws Exception {
		EObject shelfObject = EcoreUtil.create(shelf);
		ClassHandler handler = fam.getClassHandler(shelfObject);
		assertSame(handler, fam.getClassHandler("store::Shelf"));

		FieldHandler labelField = handler.getField("label");
		labelField.alter(shelfObject, null, null, "top");
		assertEquals("top", shelfObject.eGet(label));
		assertEquals("top", labelField.read(shelfObject));

		CollectionFieldHandler itemsField = (CollectionFieldHandler) handler.getField("items");
		EObject itemObject = (EObject) fam.getClassHandlerForType(item).newInstance();
		itemsField.add(shelfObject, itemObject);
		assertSame(shelfObject, itemObject.eContainer());
		assertEquals(1, itemsField.size(shelfObject));
		assertTrue(itemsField.contains(shelfObject, itemObject));
	}

	@Test
	void enumLiteralsAreCreatedByNameOnly() throws Exception {
		ClassHandler stateHandler = fam.getClassHandlerForType(state);
		ClassHandler stringHandler = fam.getClassHandler(String.class.getName());
		assertSame(state.getEEnumLiteral("OPEN"),
				stateHandler.getConstructor(Collections.singletonList(stringHandler)).newInstance("OPEN"));
		assertThrows(NoSuchMethodException.class, stateHandler::newInstance);
		assertThrows(NoSuchMethodException.class, () -> stateHandler.getConstructor(Collections.<ClassHandler> emptyList()));
	}

	@Test
	void valuesOfAnEnumWithoutJavaClassAreItsLiterals() throws Exception {
		CollectionFieldHandler values = (CollectionFieldHandler) fam.getClassHandlerForType(state).getField("values");
		assertEquals(1, values.size(null));
		assertTrue(values.contains(null, state.getEEnumLiteral("OPEN").getInstance()));
	}

	@Test
	void aMissedClassPathLeavesTheOtherClassesOfItsPackageFound() throws Exception {
		assertThrows(ClassNotFoundException.class, () -> fam.getClassHandler("store::Missing"));
		assertSame(fam.getClassHandlerForType(shelf), fam.getClassHandler("store::Shelf"));
	}
}
