package com.velmetia.obf.association2;

import com.velmetia.obf.commands.Command;
import com.velmetia.umllab.operation.SetTypeCommand;
import com.velmetia.obf.creation.CreateTypedElementCommand;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.sections.TypedPropertySection;
import com.velmetia.obf.util.CastUtils;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Type;

/**
 * A section for browsing and selecting the return type of an
 * {@link Operation}'s return parameter.
 */
public class ReturnTypePropertySection
    extends TypedPropertySection<Operation> {

    public ReturnTypePropertySection() {
        super(Messages.ReturnTypePropertySection_0);
    }


    /**
     * Create a {@link SetTypeCommand}.
     */
    @Override
    protected Command.Command2 createCommand(Operation element, Type type) {
        // The type is set on the operation itself, not on a separate return parameter.
        return new SetTypeCommand.Builder(element, type);
    }

    /**
     * Create a {@link CreateTypedElementCommand} for the return type
     */
    @SuppressWarnings("deprecation")
    protected Command.Command2 createTypeCommandByName(Operation op, String name) {
        // The new type is created in the operation's own namespace.
        return new CreateTypedElementCommand.Builder(op, name, CastUtils.asNamespace(op), true);
    }
    /**
     * The element class handled by this section.
     */
    protected Class<Operation> getElementClass() {
        return Operation.class;
    }

    /**
     * Get the operation return type.
     */
    protected Type getTypeOf(Operation op) {
        // In UML2 this is the type of the return parameter, or null when the operation has none.
        return op.getType();
    }

    protected Type getCurrentType(Element element) {
        // Callers must pass an Operation, otherwise the cast throws ClassCastException.
        return getTypeOf((Operation)element);
    }

    protected Command.Command2 createTypeCommand(Element element,
            String typeQualifiedName) {
        // The element must be an Operation for this cast to succeed.
        return createTypeCommandByName((Operation)element, typeQualifiedName);
    }
}
