/*
 * Holds evaluate and resolveCollection, which ignore every argument and return null, so a caller
 * gets null whatever expression, layout node or collection it passes.
 */
package com.velmetia.codegen.oaw.util;

import com.velmetia.obf.layout.LayoutKey;
import com.velmetia.obf.layout.LayoutNode;

import java.util.Collection;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;

public class OawUtilityImpl2 {

    public Object evaluate(EObject expression, LayoutNode<ISyntaxElement> expressionRoot, LayoutKey<ISyntaxElement> ctx) {
        return null;
    }

    public EObject resolveCollection(Collection<? extends EObject> collection) {
        return null;
    }
}
