package com.velmetia.ocl.functions;

import com.velmetia.codegen.oaw.extensions.WhitespacePreservingOutput;
import com.velmetia.codegen.oaw.util.Utility;
import com.velmetia.obf.expression.ArgumentList;
import com.velmetia.obf.expression.Operand;
import com.velmetia.obf.feature.FeatureContributorType;
import com.velmetia.obf.feature.UtilityFunction;
import com.velmetia.obf.util.IntPair;

import java.util.Map;

import org.eclipse.emf.ecore.EObject;

public class RangeAliasFunction extends UtilityFunction implements FeatureContributorType {

    private static final long serialVersionUID = 1L;

    public RangeAliasFunction() {
        // Bound to Utility.getRangeAlias, which takes an EObject, a String and a
        // WhitespacePreservingOutput.
        super(Utility.class, "getRangeAlias", new Object[] { EObject.class, String.class, WhitespacePreservingOutput.class });
    }

    @Override
    public Map.Entry<Operand, String> transform(String targetExprCode, Operand function) {
        // function must be an ArgumentList, or this cast throws.
        final ArgumentList argList = (ArgumentList) function;
        Operand eobjectParameter = argList.getParameter(1);
        // The target expression code passes through unchanged; only the operand becomes the
        // argument at index 1.
        return new IntPair(eobjectParameter, targetExprCode);
    }

}
