package com.velmetia.uml.diagrams.classifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.resource.UMLResource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The classifier diagram model: a class diagram file (.umlcd) drawn for a UML model.
 */
class ClassifierModelTest {

	private static final ClassifierFactory F = ClassifierFactory.eINSTANCE;

	private static ResourceSet newResourceSet() {
		ResourceSet set = new ResourceSetImpl();
		set.getPackageRegistry().put(UMLPackage.eNS_URI, UMLPackage.eINSTANCE);
		set.getResourceFactoryRegistry().getExtensionToFactoryMap().put(UMLResource.FILE_EXTENSION, UMLResource.Factory.INSTANCE);
		set.getResourceFactoryRegistry().getExtensionToFactoryMap().put("umlcd", new XMIResourceFactoryImpl());
		return set;
	}

	@Test
	void classDiagramOfAModelIsSavedAndLoadedWithItsReferences(@TempDir Path dir) throws Exception {
		ResourceSet set = newResourceSet();
		Resource modelResource = set.createResource(URI.createFileURI(new File(dir.toFile(), "shop.uml").getPath()));
		Model model = UMLFactory.eINSTANCE.createModel();
		model.setName("shop");
		org.eclipse.uml2.uml.Class order = model.createOwnedClass("Order", false);
		org.eclipse.uml2.uml.Class item = model.createOwnedClass("Item", false);
		modelResource.getContents().add(model);
		modelResource.save(Collections.emptyMap());

		Realization diagram = F.createRealization();
		diagram.setModelElement(model);
		Classifier2 orderVisual = F.createClass();
		orderVisual.setName("Order");
		orderVisual.setModelElement(order);
		Classifier2 itemVisual = F.createClass();
		itemVisual.setModelElement(item);
		diagram.getNodes().add(orderVisual);
		diagram.getNodes().add(itemVisual);
		Property2 attribute = F.createAttribute();
		attribute.setName("total");
		orderVisual.getOwnedAttributes().add(attribute);
		Type2 type = F.createType2();
		type.setName("int");
		attribute.setType(type);
		AssociationEndPair association = F.createAssociationEndPair();
		association.setSource(orderVisual);
		association.setTarget(itemVisual);
		association.setTargetEnd(F.createAssociationEnd());
		diagram.getEdges().add(association);
		Resource diagramResource = set.createResource(URI.createFileURI(new File(dir.toFile(), "shop.umlcd").getPath()));
		diagramResource.getContents().add(diagram);
		diagramResource.save(Collections.emptyMap());
		assertTrue(Files.readString(dir.resolve("shop.umlcd")).contains("shop.uml#"));

		ResourceSet reloaded = newResourceSet();
		Realization loaded = (Realization) reloaded.getResource(diagramResource.getURI(), true).getContents().get(0);
		Classifier2 loadedOrder = (Classifier2) loaded.getNodes().get(0);
		assertEquals("Order", ((org.eclipse.uml2.uml.Class) loadedOrder.getModelElement()).getName());
		assertEquals("int", loadedOrder.getOwnedAttributes().get(0).getType().getName());
		AssociationEndPair loadedAssociation = (AssociationEndPair) loaded.getEdges().get(0);
		assertSame(loadedOrder, loadedAssociation.getSource());
		assertSame(loaded.getNodes().get(1), loadedAssociation.getTarget());
		assertSame(loadedAssociation, loadedAssociation.getTargetEnd().getOwnedEnd());
		assertEquals("Item", ((org.eclipse.uml2.uml.Class) loadedAssociation.getTarget().getModelElement()).getName());
	}

	@Test
	void oppositeReferencesFollowEachOther() {
		Classifier2 a = F.createClassifier2();
		Classifier2 b = F.createClassifier2();
		AssociationEndPair association = F.createAssociationEndPair();
		association.setSource(a);
		association.setTarget(b);
		assertEquals(Collections.singletonList(association), a.getAssociationEnds());
		assertEquals(Collections.singletonList(association), b.getInheritedMembers());
		assertSame(a, association.getReturnParameters());
		assertSame(b, association.getParameters());

		association.setSource(b);
		assertTrue(a.getAssociationEnds().isEmpty());
		assertEquals(Collections.singletonList(association), b.getAssociationEnds());

		Property2 attribute = F.createProperty2();
		a.getOwnedAttributes().add(attribute);
		assertSame(a, attribute.getClass_());
		b.getOwnedAttributes().add(attribute);
		assertTrue(a.getOwnedAttributes().isEmpty());
		assertSame(b, attribute.getClass_());

		Operation2 operation = F.createOperation2();
		Parameter2 parameter = F.createParameter2();
		operation.getParameters().add(parameter);
		assertSame(operation, parameter.getOperation());
		assertNull(parameter.getOwnerOperation());

		Package outer = F.createPackage();
		Package inner = F.createPackage();
		inner.setNestingPackage(outer);
		assertEquals(Collections.singletonList(inner), outer.getNestedPackages());

		PackageImport packageImport = F.createPackageImport();
		packageImport.setImportedPackage(a);
		assertEquals(Collections.singletonList(packageImport), a.getPackageImports());
		packageImport.setImportedPackage(outer);
		assertTrue(a.getPackageImports().isEmpty());
		assertEquals(Collections.singletonList(packageImport), outer.getPackageImports());

		Association2 qualifiers = F.createAssociation2();
		Property2 qualifier = F.createProperty2();
		qualifiers.getQualifiers().add(qualifier);
		assertSame(qualifiers, qualifier.getAssociation());
		assertSame(qualifiers, qualifier.getParentBorderDecorationContainer());
		assertEquals(Collections.singletonList(qualifier), qualifiers.getItems());
	}
}
