package com.velmetia.obf.handlers;

import com.velmetia.features.DefaultFeatureAccessModule;

import java.io.File;
import java.io.IOException;

/**
 * Handler for java.io.File: a plain value without features, written as its path.
 */
public class FileClassHandler extends PrimitiveClassHandler2
{
    public FileClassHandler(DefaultFeatureAccessModule module)
    {
        super(File.class, module);
    }

    @Override
    public void serialize(Object value, Appendable out) throws IOException
    {
        out.append(value == null ? "null" : ((File) value).getPath());
    }

    @Override
    public Object deserialize(String value)
    {
        return value == null || "null".equals(value) ? null : new File(value);
    }
}
