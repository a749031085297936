/*
 * Checks that the names of selected UML element kinds are legal Java identifiers, judged by
 * character classes alone. validate asks isNamedKind whether the target qualifies. It then tests
 * the first character with isJavaIdentifierStart and each later one with isJavaIdentifierPart. It
 * fails at the first bad character, with the whole name as the only message argument.
 */
package com.velmetia.obf.validation;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.validation.AbstractModelConstraint;
import org.eclipse.emf.validation.IValidationContext;
import org.eclipse.uml2.uml.DataType;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.EnumerationLiteral;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.Property;

/**
 * We don't validate keywords here
 */
public class JavaIdentifierConstraint extends AbstractModelConstraint {
	public IStatus validate(IValidationContext ctx) {
		if( isNamedKind(ctx.getTarget()) ) {
			String toTest = ((NamedElement)ctx.getTarget()).getName();
			
			// Null and empty names pass here, so a missing name never fails this constraint.
			if( null == toTest ) return ctx.createSuccessStatus();
			char[] chars = toTest.toCharArray();
			if( chars.length == 0 ) return ctx.createSuccessStatus();
			// Example: "2ndItem" fails at '2', while "item-2" passes this start test and then
			// fails at '-'.
			if( !Character.isJavaIdentifierStart( chars[0] ) )
				return ctx.createFailureStatus(new Object[]{toTest});
			for (int i = 1; i < chars.length; i++) {
				if( !Character.isJavaIdentifierPart( chars[i] ) ) 
					return ctx.createFailureStatus(new Object[]{toTest});
			}
		}
		return ctx.createSuccessStatus();
	}

	// Only the named element kinds listed here are checked as Java identifiers
	private boolean isNamedKind(EObject t) {
		// Anything that is not a NamedElement returns false before any kind test, so it always
		// passes validate.
		if(! (t instanceof NamedElement) ) return false;
		if(t instanceof org.eclipse.uml2.uml.Package) return true;
		if(t instanceof org.eclipse.uml2.uml.Class) return true;
		if(t instanceof Interface) return true;
		if(t instanceof DataType) return true;
		if(t instanceof Enumeration) return true;
		if(t instanceof Operation) return true;
		if(t instanceof Property) return true;
		if(t instanceof EnumerationLiteral) return true;
		if(t instanceof Parameter) return true;
		return false;
	}
}
