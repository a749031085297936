/*
 * Shared base that makes an EObjectImpl a CodeNode and reports CODE_NODE as its static EClass. The
 * subclasses here override eStaticClass to report their own class.
 */
package com.velmetia.codelayout.layoutstore.impl;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeNode;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStorePackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EObjectImpl;

public abstract class AbstractLayoutElement extends EObjectImpl implements CodeNode {
    protected AbstractLayoutElement() {
        super();
    }

    @Override
    protected EClass eStaticClass() {
        return LayoutStorePackage.Literals.CODE_NODE;
    }

}
