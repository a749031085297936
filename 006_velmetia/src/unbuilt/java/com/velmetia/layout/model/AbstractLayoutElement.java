/*
 * Serves as the common base for layout model objects: an EMF object whose static metaclass is the
 * LAYOUT_ITEM entry of the layout store package, which subclasses replace with their own.
 */
package com.velmetia.layout.model;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutItem;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStorePackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object {@link LayoutItem}.
 *
 */
public abstract class AbstractLayoutElement extends EObjectImpl implements LayoutItem {
	protected AbstractLayoutElement() {
        super();
    }

	@Override
	protected EClass eStaticClass() {
        return LayoutStorePackage.MetaData.LAYOUT_ITEM;
    }

}
