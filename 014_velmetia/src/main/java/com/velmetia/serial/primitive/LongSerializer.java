/*
 * Converts Long values to and from decimal text and a binary stream for the handler of the long
 * type.
 */
package com.velmetia.serial.primitive;

import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.io.BinaryInputStream;
import com.velmetia.features.io.BinaryOutputStream;
import com.velmetia.obf.handlers.PrimitiveClassHandler2;

import java.io.IOException;

public class LongSerializer extends PrimitiveClassHandler2
{
    public LongSerializer(Class ownerClass, DefaultFeatureAccessModule module)
    {
        super(ownerClass, module);
    }

    @Override
    public void serialize(Object object, Appendable appendable) throws IOException
    {
        // A value is written as plain decimal digits with no L suffix, and null as the word null.
        if (object != null)
        {
            appendable.append(String.valueOf(((Long) object).longValue()));
        }
        else
        {
            appendable.append("null");
        }
    }

    @Override
    public Object deserialize(String value)
    {
        // Any string starting with n reads as null. Otherwise Long.valueOf parses it and throws
        // NumberFormatException for text such as "1L" or values beyond the 64-bit range.
        if (value.startsWith("n"))
        {
            return null;
        }
        else
        {
            return Long.valueOf(value);
        }
    }

    @Override
    public void serialize(Object object, BinaryOutputStream binaryWriter) throws IOException
    {
        // The boxed value is passed straight to the stream's Long method, and reading uses its
        // counterpart.
        binaryWriter.writeLongObject((Long) object);
    }

    @Override
    public Object deserialize(BinaryInputStream binaryReader) throws IOException
    {
        return binaryReader.readLongObject();
    }
}
