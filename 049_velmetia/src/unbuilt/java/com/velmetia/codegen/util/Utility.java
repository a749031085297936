/*
 * Static facade over code generation helpers; most methods forward their arguments unchanged to
 * the CodegenUtils method of the same name. The qualified-name overloads that take no reference
 * element use the element's containing package as the reference. A few methods return fixed
 * values, and fail throws FailureException. The private constructor blocks instances.
 * MemberFragmentTupleAccessor finds getListOfMemberFragmentTuple on this class by name and
 * parameter types, so that method's signature must stay as it is.
 */
package com.velmetia.codegen.util;

import com.velmetia.obf.codegen.core.FailureException;
import com.velmetia.obf.util.ElementUtil;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.DirectedRelationship;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.OpaqueBehavior;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.ValueSpecification;

public class Utility {
	
	private Utility() {
	}
	
	/**
	 * Looked up by name and (Classifier, String) parameter types in
	 * MemberFragmentTupleAccessor.getTupleListMethod, so renaming it or changing its parameters
	 * breaks that lookup.
	 */
	public static List<Object> getListOfMemberFragmentTuple(Classifier t, String key) {
		return CodegenUtils.getListOfMemberFragmentTuple(t, key);
	}
	
	public static String getTypeAsString(Type t) {
		return CodegenUtils.getTypeAsString(t);
	}

	public static String getTypeParameterDeclaration(Operation o) {
		return CodegenUtils.getTypeParameterDeclaration(o);
	}

	public static String camelToUpperCase(String value) {
		return CodegenUtils.camelToUpperCase(value);
	}
	
	public static String pluralize(String s) {
		return CodegenUtils.pluralize(s);
	}

	public static List<Classifier> getSuperClassifiers(Classifier clazz) {
		return CodegenUtils.getSuperClassifiers(clazz);
	}

	public static Generalization getGeneralization(Classifier aClassifier) {
		return CodegenUtils.getGeneralization(aClassifier);
	}

	public static List<? extends DirectedRelationship> getInterfaces(Classifier aClassifier) {
		return CodegenUtils.getInterfaces(aClassifier);
	}

	public static Collection<Classifier> getAllSuperTypes(Classifier classifier) {
		return CodegenUtils.getAllSuperTypes(classifier);
	}

	public static String getQualifiedName(NamedElement ne, NamedElement ref, String sep) {

		// Uses a start value of 1 for the four-argument overload.
		return getQualifiedName(ne, ref, sep, 1);
	}

	public static String getQualifiedName(NamedElement ne, NamedElement ref, String sep, Integer start) {

		return CodegenUtils.getQualifiedName(ne, ref, sep, start);
	}

	public static String getQualifiedName(NamedElement ne, String sep) {
		
		Package p = ElementUtil.getContainingPackage(ne);
		// When ne is its own containing package there is no relative name, so null is returned;
		// otherwise the name is built relative to that package.
		if (p == ne)
			return null;
		
		return getQualifiedName(ne, p, sep);
	}

	public static String getQualifiedName(NamedElement ne, String sep, Integer start) {

		Package p = ElementUtil.getContainingPackage(ne);
		// Same package check as above, but the caller's start value is passed on instead of 1.
		if (p == ne)
			return null;
		
		return CodegenUtils.getQualifiedName(ne, p, sep, start);
	}

	public static EObject getStyledElement(Element e, String styleElement) {
		
		return CodegenUtils.getStyledElement(e, styleElement);
	}

	public static boolean isPrimitive(Type t) {

		return CodegenUtils.isPrimitive(t);
	}

	public static String getBody(Operation op, String lang) {
		
		return CodegenUtils.getBody(op, lang);
	}

	public static String getBody(OpaqueBehavior beh, String lang) {
		
		return CodegenUtils.getBody(beh, lang);
	}

	public static List<Element> getMembers(Classifier classifier) {
		
		return CodegenUtils.getMembers(classifier);
	}

	public static List<Type> getAllOwnedTypes(Package pkg) {

		return CodegenUtils.getAllOwnedTypes(pkg);
	}

	public static Object getFromSingleton(Collection<Object> wrappedObjects) {
		
		return CodegenUtils.getFromSingleton(wrappedObjects);
	}
	
	public static void fail(String message) {
		// FailureException is unchecked, so the failure passes up through callers until something
		// catches it.
		throw new FailureException(message);
	}
	
    public static String $internalGetFileName$() {
        // Always returns an empty string.
        return "";
    }

    public static String $internalPathPrefix$() {
        // Always returns an empty string.
        return "";
    }
    
    public static boolean falseForReverseTrueForForward() {
    	// Always returns true.
    	return true;
    }

	public static boolean hasInitializerName(Operation mandatorySetter) {
		
		return CodegenUtils.hasInitializerName(mandatorySetter);
	}

	public static String getAnnotationString(ValueSpecification annotation) {

		return CodegenUtils.getAnnotationString(annotation);
	}
}
