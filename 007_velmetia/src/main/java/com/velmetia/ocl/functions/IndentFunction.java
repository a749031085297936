package com.velmetia.ocl.functions;

import com.velmetia.codegen.oaw.extensions.WhitespacePreservingOutput;
import com.velmetia.codegen.oaw.util.Utility;
import com.velmetia.obf.commands.StringLiteralFormatter;
import com.velmetia.obf.expression.ArgumentList;
import com.velmetia.obf.expression.Operand;
import com.velmetia.obf.feature.FeatureContributorType;
import com.velmetia.obf.feature.UtilityFunction;
import com.velmetia.obf.util.IntPair;

import java.util.Map;

public class IndentFunction extends UtilityFunction implements FeatureContributorType {

    private static final long serialVersionUID = 1L;

    public IndentFunction() {
        // Binds this function to the Utility method "indent2", which takes an Object, a String and
        // a WhitespacePreservingOutput.
        super(Utility.class, "indent2", new Object[] { Object.class, String.class, WhitespacePreservingOutput.class });
    }

    @Override
    public Map.Entry<Operand, String> transform(String targetExprCode, Operand function) {
        // function must be an ArgumentList, or this cast throws a ClassCastException.
        final ArgumentList argList = (ArgumentList) function;
        // Only the argument at index 1 is formatted as a literal, using the target expression
        // code.
        String indentCode = StringLiteralFormatter.formatLiteral(targetExprCode, argList.getParameter(1), null);
        Operand newFunction = argList.getArgumentValue();
        // The argument value becomes the new operand, and the formatted code becomes its text.
        return new IntPair(newFunction, indentCode);
    }

}
