/*
 * Resolver for UML deployment members: it registers the Deployment metaclass with MemberResolver
 * and supplies each requested member by creating it inside a package.
 */
package com.velmetia.obf.umlelements;

import com.velmetia.uml.mapping.MemberResolver;

import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Maps deployments.
 * 
 */
public class DeploymentMapper extends MemberResolver {

	public DeploymentMapper (){
		super (UMLPackage.Literals.DEPLOYMENT);
	}


@Override
protected NamedElement lookupMember(Namespace namespace, String string) {
// Always creates a new Deployment with the given name as a packaged element. A namespace that is
// not a Package fails the cast with ClassCastException.
return ((org.eclipse.uml2.uml.Package)namespace).createPackagedElement(string, UMLPackage.Literals.DEPLOYMENT);
}





}
