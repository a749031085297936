package com.velmetia.obf.handlers;

import com.velmetia.features.DefaultFeatureAccessModule;

import java.io.IOException;

/**
 * Handler for java.lang.String: a plain value without features, written as the string itself.
 */
public class StringClassHandler extends PrimitiveClassHandler2
{
    public StringClassHandler(DefaultFeatureAccessModule module)
    {
        super(String.class, module);
    }

    @Override
    public void serialize(Object value, Appendable out) throws IOException
    {
        out.append((String) value);
    }

    @Override
    public Object deserialize(String value)
    {
        return value;
    }
}
