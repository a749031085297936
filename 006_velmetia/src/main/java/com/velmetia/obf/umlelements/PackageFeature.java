/*
 * Resolves a package member by creating a nested package with the requested name in the context
 * namespace; the superclass is bound to the Package metaclass.
 */
package com.velmetia.obf.umlelements;

import com.velmetia.uml.mapping.MemberResolver;

import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Handles support for creating packages in the model.
 */
public class PackageFeature extends MemberResolver
{

    /**
     * Default constuctor
     */
    public PackageFeature()
    {
        super( UMLPackage.Literals.PACKAGE );
    }

    @Override
    protected NamedElement lookupMember( Namespace context, String name )
    {
        // The context must be a UML Package or the cast throws; nothing is looked up first, so
        // each call creates and adds a new nested package.
        return ( (org.eclipse.uml2.uml.Package) context ).createNestedPackage( name );
    }

}
