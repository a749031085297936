/*
 * Resolves and holds the feature handler a definition is bound to, given a receiver type, a member
 * name and parameter types. The constructor tries a method lookup and, when no parameters are
 * given, a field lookup, then keeps the result in a FeatureHandlerReference. Rules call getHandler
 * to compare a variable's handler with the definition's own. Lookup failures surface as
 * RuntimeExceptions from the constructor, so a definition cannot be built without a handler.
 */
package com.velmetia.obf.rules;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.obf.plugin.Activator;
import com.velmetia.obf.ast.FeatureHandlerReference;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as a common super class for definition providing a nested feature handler reference.
 * The handler is looked up as a method first and, if there are no parameters, as a field.
 */
public abstract class HandlerSource implements Serializable
{
    /**
     * Wraps the handler found at construction; getHandler reads it through this reference.
     */
    private final FeatureHandlerReference handlerReference;

    private static final long serialVersionUID = 1L;

    public HandlerSource(Object receiverCommentedBy, String name, Object... parameterCommentedBy)
    {
        FeatureHandler handler;

        try
        {
            handler = findMethod(receiverCommentedBy, name, parameterCommentedBy);
        }
        catch (RuntimeException e)
        {
            // A field is considered only when no parameter types were given; with parameters, the
            // method failure is final.
            if (parameterCommentedBy == null || parameterCommentedBy.length == 0)
            {
                try
                {
                    handler = findField(receiverCommentedBy, name);
                }
                catch (RuntimeException fieldException)
                {
                    // Rethrow the failure of the method lookup
                    throw e;
                }
            }
            else
            {
                throw e;
            }
        }

        this.handlerReference = new FeatureHandlerReference(handler);
    }

    protected MethodHandler findMethod(
            Object receiverCommentedBy,
            String name,
            Object... parameterCommentedBy)
    {
        try
        {
            FeatureAccessModule fam = Activator.getDefault().getFeatureAccessModule();

            // The receiver and each parameter descriptor become ClassHandlers, and the argument
            // list follows the parameter order: (Utility.class, "pluralize", String.class) looks
            // up pluralize with one String parameter.
            ClassHandler owner = fam.getClassHandlerForType(receiverCommentedBy);
            List<ClassHandler> arguments = new LinkedList<ClassHandler>();

            for (Object curParameter : parameterCommentedBy)
            {
                ClassHandler curType = fam.getClassHandlerForType(curParameter);

                arguments.add(curType);
            }

            MethodHandler method = owner.getMethod(
                    name,
                    arguments);

            return method;
        }
        catch (ClassNotFoundException e)
        {
            // Checked lookup failures are wrapped so the constructor's single RuntimeException
            // catch sees them.
            throw new RuntimeException(e);
        }
        catch (NoSuchMethodException e)
        {
            throw new RuntimeException(e);
        }
    }

    protected FieldHandler findField(Object receiverCommentedBy, String name)
    {
        try
        {
            FeatureAccessModule fam = Activator.getDefault().getFeatureAccessModule();

            ClassHandler owner = fam.getClassHandlerForType(receiverCommentedBy);

            return owner.getField(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new RuntimeException(e);
        }
        catch (NoSuchFieldException e)
        {
            throw new RuntimeException(e);
        }
    }


    /**
     * Returns the handler resolved at construction; callers compare it by identity.
     */
    public FeatureHandler getHandler()
    {
        return handlerReference.getFeatureHandler();
    }
}
