/*
 * Lets Rule.resolveValue step from an expressible bound to getHandler's feature to another
 * expressible and its string.
 */
package com.velmetia.obf.rules;

import com.velmetia.features.FeatureHandler;
import com.velmetia.ast.Expressible;

import java.util.Map;

public interface Resolver
{
    public Map.Entry<Expressible, String> resolveEntry(
        String curLiteral,
        Expressible anExpressible);

    public FeatureHandler getHandler();
}
