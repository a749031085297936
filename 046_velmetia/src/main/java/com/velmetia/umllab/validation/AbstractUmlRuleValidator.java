/*
 * Extends the UML2 validator so that the generic structural checks inherited from EMF's object
 * validator report nothing. Each overridden check returns true without adding to the diagnostic
 * chain, and most are final, so subclasses cannot turn them back on. Circular containment is the
 * one generic check still performed, by delegating to the inherited implementation. The
 * UML-specific checks inherited from UMLValidator are not overridden, so a subclass validates with
 * those alone.
 */
package com.velmetia.umllab.validation;

import java.util.Map;

import org.eclipse.emf.common.util.DiagnosticChain;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.uml2.uml.util.UMLValidator;

// UML validator with EMF's generic structural checks switched off
@SuppressWarnings("restriction")
public abstract class AbstractUmlRuleValidator
	extends UMLValidator 
{ 
	/**
	 * Returning true marks the object as passing this check; the chain is never touched, so a null
	 * chain is accepted too.
	 */
	@Override
	public final boolean validate_EveryBidirectionalReferenceIsPaired(EObject eObject,
				DiagnosticChain diagnostics, Map<Object, Object> context) {
		return true;
	}

	@Override
	public final boolean validate_BidirectionalReferenceIsPaired(EObject eObject,
				EReference eReference, EReference eOppositeReference,
				DiagnosticChain diagnostics, Map<Object, Object> context) {
		return true;
	}

	public final boolean validate_EveryDefaultConstraint(
				EObject eObject,
				DiagnosticChain diagnostics, 
				Map<Object, Object> context) {
		return true;
	}
	
	public final boolean validate_EveryMultiplicityConforms(
				EObject eObject, DiagnosticChain diagnostics, Map<Object, Object> context) {
		return true;
	}

	/**
	 * Unlike the final bulk variant, this per-feature check stays overridable; it reports success
	 * without reading the feature's values.
	 */
	protected boolean validate_MultiplicityConforms(
				EObject eObject,
				EStructuralFeature eFeature, 
				DiagnosticChain diagnostics, 
				Map<Object, Object> context) {
		return true;
	}

	@Override
	public final boolean validate_EveryProxyResolves(
				EObject eObject,
				DiagnosticChain diagnostics, 
				Map<Object, Object> context) {
		return true;
	}

	@Override
	public final boolean validate_EveryReferenceIsContained(
				EObject eObject,
				DiagnosticChain diagnostics, 
				Map<Object, Object> context) {
		return true;
	}

	@Override
	public final boolean validate_EveryDataValueConforms(
				EObject eObject, DiagnosticChain diagnostics, Map<Object, Object> context) {
		return true;
	}

	/**
	 * Any attribute value passes here, including one that does not fit the attribute's data type.
	 */
	protected boolean validate_DataValueConforms(
				EObject eObject,
				EAttribute eAttribute, 
				DiagnosticChain diagnostics, 
				Map<Object, Object> context) {
		return true;
	}
	
	public final boolean validate_UniqueID(
				EObject eObject, DiagnosticChain diagnostics, Map<Object, Object> context) {
		return true;
	}
	
	public final boolean validate_EveryKeyUnique(
				EObject eObject, DiagnosticChain diagnostics, Map<Object, Object> context) {
		return true;
	}

	protected boolean validate_KeyUnique(
				EObject eObject, 
				EReference key,
				DiagnosticChain diagnostics, 
				Map<Object, Object> context) {
		return true;
	}
	
	public final boolean validate_EveryMapEntryUnique(
				EObject eObject,
				DiagnosticChain diagnostics, 
				Map<Object, Object> context) {
		return true;
	}

	protected boolean validate_MapEntryUnique(
				EObject eObject,
				EReference eReference, 
				DiagnosticChain diagnostics,
				Map<Object, Object> context) {
		return true;
	}

	/**
	 * This override only delegates, so containment cycles are still reported; because it is not
	 * final, a subclass may replace it.
	 */
	@Override
	public boolean validate_NoCircularContainment(EObject eObject, DiagnosticChain diagnostics,
				Map<Object, Object> context) {
		return super.validate_NoCircularContainment(eObject, diagnostics, context);
	}
}
