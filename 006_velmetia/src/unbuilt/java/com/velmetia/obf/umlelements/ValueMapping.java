package com.velmetia.obf.umlelements;

import com.velmetia.features.ClassHandler;
import com.velmetia.obf.ast.Variable;
import com.velmetia.modelmapping.InfoNode;

import org.eclipse.uml2.uml.UMLPackage;

/**
 * Interface for a builder that creates a value depending on the UML model. This is a general interface. For further
 * interesting classes, see {@link ClassHandler}, {@link Variable} and {@link InfoNode}.
 */
public interface ValueMapping {

    /**
     * Key to identify the element's container (i.e., its parent as a way of saying it).
     */
    public static final String CONTAINER_KEY = "eContainer";

    /**
     * Key to identify the namespace (i.e. the element's nearest namespace owner).
     */
    public static final String NAMESPACE_KEY = "@namespace";

    /**
     * Key to identify the element's owner.
     */
    public static final String OWNER_KEY = UMLPackage.eINSTANCE.getElement_Owner().getName();

    /**
     * Key to identify the element's name.
     */
    public static final String NAME_KEY = UMLPackage.eINSTANCE.getNamedElement_Name().getName();

    /**
     * Tests whether this builder instance is able to build an object that can be assigned to a variable representing
     * the specified class handler.
     * 
     * @param handler the {@link ClassHandler} of the variable to access
     * @return {@code true}, if an object created by this builder instance can be assigned to the specified variable;
     *         {@code false} otherwise
     * @see ClassHandler#isAssignableFrom(ClassHandler)
     */
    public boolean accepts(final ClassHandler handler);

    /**
     * Creates the builder that provides the value for the variable of the given handler.
     */
    public Object createAccess(final ClassHandler handler, final Variable variable, final InfoNode info);

}
