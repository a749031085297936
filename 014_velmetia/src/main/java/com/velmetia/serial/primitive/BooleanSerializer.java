/*
 * Converts Boolean values to and from text and a binary stream for the handler of the boolean
 * type.
 */
package com.velmetia.serial.primitive;

import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.io.BinaryInputStream;
import com.velmetia.features.io.BinaryOutputStream;
import com.velmetia.obf.handlers.PrimitiveClassHandler2;

import java.io.IOException;

public class BooleanSerializer extends PrimitiveClassHandler2
{
    public BooleanSerializer(Class ownerClass, DefaultFeatureAccessModule module)
    {
        super(ownerClass, module);
    }

    /**
     * Writes true, false or null. An object that is not a Boolean fails with ClassCastException.
     */
    @Override
    public void serialize(Object object, Appendable appendable) throws IOException
    {
        if (object != null)
        {
            appendable.append(((Boolean) object) ? "true" : "false");
        }
        else
        {
            appendable.append("null");
        }
    }

    /**
     * Looks only at the first letter. Anything starting with n is null and anything starting with
     * t is true; everything else, including "" or "yes", is false. A null string throws
     * NullPointerException.
     */
    @Override
    public Object deserialize(String value)
    {
        if (value.startsWith("n"))
        {
            return null;
        }
        else
        {
            return value.startsWith("t");
        }
    }

    @Override
    public void serialize(Object object, BinaryOutputStream binaryWriter) throws IOException
    {
        // The boxed value, which may be null, is passed straight to the stream's Boolean method,
        // and reading uses its counterpart.
        binaryWriter.writeBooleanObject((Boolean) object);
    }

    @Override
    public Object deserialize(BinaryInputStream binaryReader) throws IOException
    {
        return binaryReader.readBooleanObject();
    }
}
