package com.velmetia.umllab.operation;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.InstanceSpecification;
import org.eclipse.uml2.uml.InstanceValue;
import org.eclipse.uml2.uml.LiteralBoolean;
import org.eclipse.uml2.uml.LiteralInteger;
import org.eclipse.uml2.uml.LiteralString;
import org.eclipse.uml2.uml.Slot;
import org.eclipse.uml2.uml.StructuralFeature;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.ValueSpecification;

import com.velmetia.uml.messages.UmlLabMessages;

public class AddSlotValueOperation extends UmlCommand<AddSlotValueOperation.SlotValueData> {

    public static class Factory
            extends
            UmlCommandFactory<AddSlotValueOperation, AddSlotValueOperation.SlotValueData> {

        @Override
        public AddSlotValueOperation create(SlotValueData parameters) {
            return new AddSlotValueOperation(parameters);
        }
    }

    protected AddSlotValueOperation(SlotValueData parameters) {
        super(UmlLabMessages.AddAttributeAssignmentValueOperation_0, parameters);
    }

    public static class SlotValueData extends UmlCommandArguments {

        public final Slot slot;

        public final Object value;

        /**
         * Creates a new <code>SlotValueData</code> instance.
         * 
         * @param slot
         *            The slot to add the value to
         * @param value
         *            The value to add
         */
        public SlotValueData(Slot slot, Object value) {
            this.slot = slot;
            this.value = value;
        }
    }

    @Override
    protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
            throws ExecutionException, CoreException {
        Object value = getData().value;
        ValueSpecification vs = null;
        // A null value, or a value of any other type, leaves vs null, and then nothing is
        // added. The slot must be non-null.
        if (value instanceof String) {
            // guess type and create specification...
            vs = createValueSpecification((String)value);
            if (vs == null) {
                vs = UMLFactory.eINSTANCE.createLiteralString();
                ((LiteralString)vs).setValue((String)value);
            }

        } else if (value instanceof Boolean) {
            vs = UMLFactory.eINSTANCE.createLiteralBoolean();
            ((LiteralBoolean)vs).setValue((Boolean)value);

        } else if (value instanceof Number) {
            // intValue truncates: 2.9 becomes 2, and a long beyond int range wraps.
            vs = UMLFactory.eINSTANCE.createLiteralInteger();
            ((LiteralInteger)vs).setValue(((Number)value).intValue());

        } else if (value instanceof InstanceSpecification) {
            vs = UMLFactory.eINSTANCE.createInstanceValue();
            ((InstanceValue)vs).setInstance((InstanceSpecification)value);

        }

        if (vs == null) {
            return Status.CANCEL_STATUS;
        }
        getData().slot.getValues().add(vs);
        return Status.OK_STATUS;
    }

    /**
     * Returns null when the slot has no defining feature or the feature has no type.
     */
    private ValueSpecification createValueSpecification(String value) throws ExecutionException {
        StructuralFeature feature = getData().slot.getDefiningFeature();
        if (feature == null) {
            return null;
        }

        // make a crude effort to recognize different property types by name
        Type type = feature.getType();
        // LiteralString,LiteralBoolean,LiteralInteger
        ValueSpecification returnValue = null;
        if (type != null) {
            // Types are matched by name only, with "boolean" in any case. Any string other than
            // "true" (in any case) becomes false.
            if (("boolean").equalsIgnoreCase(type.getName())) {
                Boolean b = Boolean.valueOf(value);
                if (b != null) {
                    returnValue= UMLFactory.eINSTANCE.createLiteralBoolean();
                    ((LiteralBoolean)returnValue).setValue(b);
                }
                return returnValue;
            } else if (("Integer").equals(type.getName()) || ("int").equals(type.getName())) {
                Integer i;
                try {
                    i = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    LiteralString ls = UMLFactory.eINSTANCE
                            .createLiteralString();
                    ls.setValue(value);
                    return ls;
                }

                if (i != null) {
                    returnValue= UMLFactory.eINSTANCE.createLiteralInteger();
                    ((LiteralInteger)returnValue).setValue(i);
                }
                return returnValue;
            } else {

                // Every other type name yields a LiteralString holding the raw text.
                LiteralString ls = UMLFactory.eINSTANCE.createLiteralString();
                ls.setValue(value);
                return ls;
            }
        }
        return returnValue;
    }

}
