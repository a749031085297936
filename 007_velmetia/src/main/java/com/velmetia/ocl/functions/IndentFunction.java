/*
 * Describes, through its HandlerSource superclass, a handler named indent2 on Utility with Object,
 * String and WhitespacePreservingOutput parameter types, and resolves a call to it into a pair.
 * resolveEntry formats the target expression code as a literal using the call's second parameter,
 * then pairs that text with the call's first parameter.
 */
package com.velmetia.ocl.functions;

import com.velmetia.codegen.oaw.extensions.WhitespacePreservingOutput;
import com.velmetia.codegen.oaw.util.Utility;
import com.velmetia.obf.commands.StringLiteralFormatter;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.Method;
import com.velmetia.obf.rules.HandlerSource;
import com.velmetia.obf.rules.Resolver;

import java.util.AbstractMap;
import java.util.Map;

public class IndentFunction extends HandlerSource implements Resolver {

    private static final long serialVersionUID = 1L;

    public IndentFunction() {
        super(Utility.class, "indent2", new Object[] { Object.class, String.class, WhitespacePreservingOutput.class });
    }

    @Override
    public Map.Entry<Expressible, String> resolveEntry(String targetExprCode, Expressible function) {
        // function must be a Method, or this cast throws a ClassCastException.
        final Method argList = (Method) function;
        // The entry's value is this formatted text, not targetExprCode itself; the third argument
        // to formatLiteral is passed as null.
        String indentCode = StringLiteralFormatter.formatLiteral(targetExprCode, argList.getParameterAt(1), null);
        // The first parameter, not the call itself, becomes the entry key.
        Expressible newFunction = argList.getFirstParameter();
        return new AbstractMap.SimpleImmutableEntry<Expressible, String>(newFunction, indentCode);
    }

}
