/*
 * Describes, through HandlerSource, a getRangeAlias handler on Utility with EObject, String and
 * WhitespacePreservingOutput parameter types, and resolves a call to it into an entry. The entry
 * pairs the call's second parameter with the target expression code.
 */
package com.velmetia.ocl.functions;

import com.velmetia.codegen.oaw.extensions.WhitespacePreservingOutput;
import com.velmetia.codegen.oaw.util.Utility;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.Method;
import com.velmetia.obf.rules.HandlerSource;
import com.velmetia.obf.rules.Resolver;

import java.util.AbstractMap;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;

public class RangeAliasFunction extends HandlerSource implements Resolver {

    private static final long serialVersionUID = 1L;

    public RangeAliasFunction() {
        super(Utility.class, "getRangeAlias", new Object[] { EObject.class, String.class, WhitespacePreservingOutput.class });
    }

    @Override
    public Map.Entry<Expressible, String> resolveEntry(String targetExprCode, Expressible function) {
        // function must be a Method, or this cast throws.
        final Method argList = (Method) function;
        // The second parameter becomes the entry key, and targetExprCode passes through
        // unformatted, unlike the indent resolver.
        Expressible eobjectParameter = argList.getParameterAt(1);
        return new AbstractMap.SimpleImmutableEntry<Expressible, String>(eobjectParameter, targetExprCode);
    }

}
