package com.velmetia.obf.dynamic;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FeatureAccessModule;

import java.awt.Point;

import org.eclipse.emf.ecore.EObject;
import org.junit.jupiter.api.Test;

/**
 * EObject views over plain Java objects: one view per object, whose reads and writes reach that
 * object.
 */
class DelegatingEObjectTest {

	private final FeatureAccessModule fam = DefaultFeatureAccessModule.createDefault();

	@Test
	void equalObjectsEachGetTheirOwnView() throws Exception {
		Point first = new Point(1, 2);
		Point second = new Point(1, 2);
		EObject firstView = DelegatingEObject.wrapFor(first, fam);

		assertSame(second, ((DelegatingEObject) DelegatingEObject.wrapFor(second, fam)).getDelegate());
		assertSame(firstView, DelegatingEObject.wrapFor(first, fam));
		CachingEObject.wrapFor(first, fam);
		assertSame(second, ((DelegatingEObject) CachingEObject.wrapFor(second, fam)).getDelegate());
	}

	@Test
	void anObjectKeepsItsViewAfterAWriteChangesItsHash() throws Exception {
		Point point = new Point(1, 2);
		EObject view = DelegatingEObject.wrapFor(point, fam);
		point.translate(4, 0);

		assertSame(view, DelegatingEObject.wrapFor(point, fam));
	}

	@Test
	void anObjectWithoutAParentHasNoContainingFeature() throws Exception {
		assertNull(DelegatingEObject.wrapFor(new Point(1, 2), fam).eContainingFeature());
	}
}
