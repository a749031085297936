/*
 * Converts Short values to and from decimal text and a binary stream for the handler of the short
 * type.
 */
package com.velmetia.serial.primitive;

import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.io.BinaryInputStream;
import com.velmetia.features.io.BinaryOutputStream;
import com.velmetia.obf.handlers.PrimitiveClassHandler2;

import java.io.IOException;

public class ShortSerializer extends PrimitiveClassHandler2
{
    public ShortSerializer(Class ownerClass, DefaultFeatureAccessModule module)
    {
        super(ownerClass, module);
    }

    @Override
    public void serialize(Object object, Appendable appendable) throws IOException
    {
        // A value is written as its signed decimal number through intValue, and null as the word
        // null.
        if (object != null)
        {
            appendable.append(String.valueOf(((Short) object).intValue()));
        }
        else
        {
            appendable.append("null");
        }
    }

    @Override
    public Object deserialize(String value)
    {
        // Any string starting with n reads as null. Otherwise Short.valueOf parses it and throws
        // NumberFormatException for non-numbers or values outside -32768 to 32767, such as
        // "40000".
        if (value.startsWith("n"))
        {
            return null;
        }
        else
        {
            return Short.valueOf(value);
        }
    }

    @Override
    public void serialize(Object object, BinaryOutputStream binaryWriter) throws IOException
    {
        // The boxed value is passed straight to the stream's Short method, and reading uses its
        // counterpart.
        binaryWriter.writeShortObject((Short) object);
    }

    @Override
    public Object deserialize(BinaryInputStream binaryReader) throws IOException
    {
        return binaryReader.readShortObject();
    }
}
