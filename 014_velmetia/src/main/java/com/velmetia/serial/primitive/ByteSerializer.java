/*
 * Converts Byte values to and from decimal text and a binary stream for the handler of the byte
 * type.
 */
package com.velmetia.serial.primitive;

import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.io.BinaryInputStream;
import com.velmetia.features.io.BinaryOutputStream;
import com.velmetia.obf.handlers.PrimitiveClassHandler2;

import java.io.IOException;

public class ByteSerializer extends PrimitiveClassHandler2
{
    public ByteSerializer(Class ownerClass, DefaultFeatureAccessModule module)
    {
        super(ownerClass, module);
    }

    @Override
    public void serialize(Object object, Appendable appendable) throws IOException
    {
        // A value is written as its signed decimal number, such as -5, and null as the word null.
        if (object != null)
        {
            appendable.append(String.valueOf(((Byte) object).intValue()));
        }
        else
        {
            appendable.append("null");
        }
    }

    @Override
    public Object deserialize(String value)
    {
        // Any string starting with n reads as null. Otherwise Byte.valueOf parses it and throws
        // NumberFormatException for non-numbers or for values outside -128 to 127, such as "200".
        if (value.startsWith("n"))
        {
            return null;
        }
        else
        {
            return Byte.valueOf(value);
        }
    }

    @Override
    public void serialize(Object object, BinaryOutputStream binaryWriter) throws IOException
    {
        // The boxed value is passed straight to the stream's Byte method, and reading uses its
        // counterpart.
        binaryWriter.writeByteObject((Byte) object);
    }

    @Override
    public Object deserialize(BinaryInputStream binaryReader) throws IOException
    {
        return binaryReader.readByteObject();
    }
}
