/*
 * EnumValue is an AST value node wrapping an EMF EEnumLiteral. getValue returns the literal and
 * toText renders its literal string. Because the field is transient, custom writeObject and
 * readObject store it as the enum's qualified name plus the literal text. On read, the literal is
 * rebuilt through a class handler looked up by that name and its constructor taking one String.
 * copy shares the same literal and view rather than copying them.
 */
package com.velmetia.obf.ast;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.ConstructorHandler;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.emf.EmfNames;
import com.velmetia.obf.errors.ModelException;
import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.eclipse.emf.ecore.EEnumLiteral;

public class EnumValue extends AbstractNode {

    private static final long serialVersionUID = 1L;

    @Override
    public <T extends Visitable> void accept(Visitor<T> visitor, T cache) {
        visitor.visit(this, cache);
    }

    public EnumValue copy() {
        EnumValue result = new EnumValue();
        result.enumLiteral = this.enumLiteral;
        result.view = this.view;
        return result;
    }

    @Override
    public String toText() {
        // With no literal set, getEnumLiteral() is null and this throws a NullPointerException.
        return getEnumLiteral().getLiteral();
    }

    /**
     * The layout is default fields, then a presence flag, then two UTF strings (qualified enum
     * name, then literal). readObject must read them in exactly this order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeBoolean(this.enumLiteral != null);
        if (this.enumLiteral != null) {
            out.writeUTF(EmfNames.qualifiedName(this.enumLiteral.getEEnum()));
            out.writeUTF(this.enumLiteral.getLiteral());
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // The two strings are present only when the flag is true. Otherwise the literal stays null
        // after reading.
        if (in.readBoolean()) {
            String enumName = in.readUTF();
            String enumLiteral = in.readUTF();
            ClassHandler handler = UmlLabPlugin.getInstance().getFeatureAccessModule().getClassHandler(enumName);
            ConstructorHandler constructor;
            try {
                // A handler without a one-String constructor turns the NoSuchMethodException into
                // an unchecked RuntimeException, aborting deserialization.
                constructor = handler.getConstructor(new String[]{String.class.getName()});
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
            this.enumLiteral = (EEnumLiteral) constructor.newInstance(new Object[]{enumLiteral});
            // A null instance ends deserialization with a ModelException naming the enum and
            // literal as "name:literal".
            if (this.enumLiteral == null) {
                throw new ModelException("Deserialization of EnumLiteral '" + enumName
                        + ":" + enumLiteral + "' failed. ");
            }
        }
    }

    private transient EEnumLiteral enumLiteral;

    /**
     * This is a plain one-way reference with no back link. The result is true when the reference
     * changed.
     */
    public boolean setEnumLiteral(EEnumLiteral enumLiteral) {
        boolean changed = false;

        if (this.enumLiteral != enumLiteral) {
            EEnumLiteral enumLiteraldel = this.enumLiteral;
            this.enumLiteral = enumLiteral;
            changed = true;
        }
        return changed;
    }

    public EEnumLiteral getEnumLiteral() {
        return this.enumLiteral;
    }

    @Override
    public void removeYou() {

        setEnumLiteral((EEnumLiteral) null);
        super.removeYou();

    }

    @Override
    public Object getValue() {
        return getEnumLiteral();
    }

    @Override
    public Expressible copyExpressible() {
        return copy();
    }

    @Override
    public AbstractNode createInstance() {
        return copy();
    }

}
