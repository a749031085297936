package com.velmetia.obf.classifieradapters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velmetia.uml.diagrams.classifier.AssociationEndPair;
import com.velmetia.uml.diagrams.classifier.Classifier2;
import com.velmetia.uml.diagrams.classifier.ClassifierFactory;
import com.velmetia.uml.diagrams.classifier.ClassifierPackage;
import com.velmetia.uml.diagrams.classifier.Property2;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.junit.jupiter.api.Test;

/**
 * The change adapter reports each change of a classifier diagram object with the changed feature.
 */
class ClassifierChangeAdapterTest {

	@Test
	void changesAreReportedWithTheirFeature() {
		final List<EStructuralFeature> reported = new ArrayList<EStructuralFeature>();
		ClassifierChangeAdapter adapter = new ClassifierChangeAdapter() {
			@Override
			public void notifyChanged(Notification notification, EClass eClass, EStructuralFeature feature) {
				reported.add(feature);
			}
		};
		ClassifierFactory f = ClassifierFactory.eINSTANCE;
		AssociationEndPair association = f.createAssociationEndPair();
		association.eAdapters().add(adapter);
		association.setSource(f.createClassifier2());
		association.setTargetEnd(f.createAssociationEnd());

		com.velmetia.uml.diagrams.classifier.Class type = f.createClass();
		type.eAdapters().add(adapter);
		type.setOwningPackage(f.createPackage());
		type.setAbstractClass(true);
		Classifier2 enumeration = f.createEnumeration2();
		enumeration.eAdapters().add(adapter);
		enumeration.setAbstractClass(true);

		Property2 literal = f.createAttribute();
		literal.eAdapters().add(adapter);
		literal.setType(f.createType2());

		assertEquals(List.of(ClassifierPackage.Literals.ASSOCIATION_END_PAIR__SOURCE, ClassifierPackage.Literals.ASSOCIATION_END_PAIR__TARGET_END,
				ClassifierPackage.Literals.CLASSIFIER2__OWNING_PACKAGE, ClassifierPackage.Literals.CLASSIFIER2__ABSTRACT_CLASS,
				ClassifierPackage.Literals.CLASSIFIER2__ABSTRACT_CLASS, ClassifierPackage.Literals.PROPERTY2__TYPE), reported);
	}
}
