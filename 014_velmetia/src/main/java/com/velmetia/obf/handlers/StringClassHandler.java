package com.velmetia.obf.handlers;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.MethodHandler;

import java.io.IOException;
import java.util.List;

/**
 * Handler for java.lang.String: a plain value without fields, written as the string itself; of
 * its methods it offers startsWith, which the reverse engine's feature map looks up.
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

    @Override
    protected MethodHandler doLoadMethod(String methodName, List<ClassHandler> parameters) throws NoSuchMethodException
    {
        if (!"startsWith".equals(methodName))
        {
            return super.doLoadMethod(methodName, parameters);
        }
        return new ReflectiveMethodHandler(this, methodName, parameters).initialize();
    }
}
