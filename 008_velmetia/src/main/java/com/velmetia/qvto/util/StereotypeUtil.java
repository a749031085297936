/*
 * QVTo blackbox operations that apply a UML profile, loaded by URI, to a package, and that read or
 * edit a multivalued property of an applied stereotype. Each failure throws a DiagnosticException
 * whose diagnostic carries the plug-in id, code 0, a message and, where given, the objects
 * involved. The editing operations all go through getValues and change the collection it returns,
 * so their edits land in the model and that same collection is returned.
 */
package com.velmetia.qvto.util;

import com.velmetia.obf.ky.Activator;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.DiagnosticException;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.m2m.qvt.oml.blackbox.java.Operation;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLPackage;

public class StereotypeUtil {

	private static final String PLUGIN_ID = Activator.PLUGIN_ID;

	@Operation(contextual = true, kind = Operation.Kind.QUERY)
	public static Profile applyProfile(org.eclipse.uml2.uml.Package pkg, String profileURI)
			throws DiagnosticException {
		// The steps run in order: parse the URI, find the package's resource set, load the profile
		// there, pick its first Profile and apply it. The first step that fails throws.
		URI uri;

		try {
			uri = URI.createURI(profileURI, true);
		} catch (IllegalArgumentException iae) {
			String message = "Invalid profile URI: " + profileURI; //$NON-NLS-1$

			BasicDiagnostic diagnostic = new BasicDiagnostic(
					Activator.PLUGIN_ID, 0, message, null);

			diagnostic.add(BasicDiagnostic.toDiagnostic(iae));

			throw new DiagnosticException(diagnostic);
		}

		// The profile loads into the package's own resource set, so a package not held in a
		// resource is rejected just like one whose resource has no set.
		ResourceSet resourceSet = pkg.eResource() == null ? null : pkg.eResource().getResourceSet();

		if (resourceSet == null) {
			String message = "Model not part of a resource set: " + pkg; //$NON-NLS-1$

			BasicDiagnostic diagnostic = new BasicDiagnostic(
					Activator.PLUGIN_ID, 0, message, new Object[] { pkg });

			throw new DiagnosticException(diagnostic);
		}

		Resource profileResource;

		try {
			profileResource = resourceSet.getResource(uri, true);

			// Errors recorded on the resource become an exception here, which the catch below then
			// wraps as a child of a new load-error diagnostic.
			checkDiagnostics(profileURI, profileResource.getErrors());
		} catch (Exception e) {
			// An exception that is itself a resource diagnostic is rethrown by checkDiagnostics
			// with just that problem, so the generic wrapping below is not reached.
			if (e instanceof Resource.Diagnostic) {
				checkDiagnostics(profileURI,
						Collections.singletonList((Resource.Diagnostic) e));
			}

			String message = "Error loading profile " + profileURI; //$NON-NLS-1$

			BasicDiagnostic diagnostic = new BasicDiagnostic(
					Activator.PLUGIN_ID, 0, message, null);

			diagnostic.add(BasicDiagnostic.toDiagnostic(e));

			throw new DiagnosticException(diagnostic);
		}

		// Uses the first Profile among the root contents.
		Profile profile = (Profile) EcoreUtil.getObjectByType(
				profileResource.getContents(), UMLPackage.Literals.PROFILE);

		if (profile == null) {
			String message = "No profile found in " + profileURI; //$NON-NLS-1$

			BasicDiagnostic diagnostic = new BasicDiagnostic(
					Activator.PLUGIN_ID, 0, message, null);

			throw new DiagnosticException(diagnostic);
		}

		pkg.applyProfile(profile);

		return profile;
	}

	private static void checkDiagnostics(String profileURI,
			List<Resource.Diagnostic> problems) throws DiagnosticException {
		if (problems.isEmpty()) {
			return;
		}

		String message = "Error loading profile " + profileURI; //$NON-NLS-1$

		BasicDiagnostic diagnostic = new BasicDiagnostic(
				Activator.PLUGIN_ID, 0, message, null);

		for (Resource.Diagnostic problem : problems) {
			diagnostic.add(new BasicDiagnostic("org.eclipse.emf.ecore", 0, //$NON-NLS-1$
					problem.getMessage() + " at (" + problem.getLine() + ","
							+ problem.getColumn() + ")", new Object[] { problem })); //$NON-NLS-1$
		}

		throw new DiagnosticException(diagnostic);
	}

	/**
	 * Checks, in order, that the stereotype is applied, that it has a feature of that name and
	 * that the feature is multivalued, then returns the collection that eGet gives for it.
	 */
	@Operation(contextual = true, kind = Operation.Kind.QUERY)
	public static <T> Collection<T> getValues(Element stereotypeableElement,
			Stereotype stereotype, String featureName)
			throws DiagnosticException {
		EObject stereotypeApplication = stereotypeableElement
				.getStereotypeApplication(stereotype);

		if (stereotypeApplication == null) {
			String message = "Stereotype not applied: " + stereotype.getQualifiedName(); //$NON-NLS-1$

			BasicDiagnostic diagnostic = new BasicDiagnostic(PLUGIN_ID, 0,
					message, new Object[] { stereotypeableElement, stereotype });

			throw new DiagnosticException(diagnostic);
		}

		// The lookup is by name on the stereotype application's EClass, so featureName must
		// exactly match a feature of that EClass.
		EStructuralFeature feature = stereotypeApplication.eClass()
				.getEStructuralFeature(featureName);

		if (feature == null) {
			String message = "Unknown feature " + featureName + " for stereotype " + stereotype.getQualifiedName(); //$NON-NLS-1$ //$NON-NLS-2$

			BasicDiagnostic diagnostic = new BasicDiagnostic(PLUGIN_ID, 0,
					message, new Object[] { stereotypeableElement, stereotype,
							featureName });

			throw new DiagnosticException(diagnostic);
		}

		if (!feature.isMany()) {
			String message = "Feature " + featureName + " is not multivalued for stereotype " + stereotype.getQualifiedName(); //$NON-NLS-1$ //$NON-NLS-2$

			BasicDiagnostic diagnostic = new BasicDiagnostic(PLUGIN_ID, 0,
					message, new Object[] { stereotypeableElement, stereotype,
							featureName });

			throw new DiagnosticException(diagnostic);
		}

		Object value = stereotypeApplication.eGet(feature);

		// A multivalued feature normally yields a collection; anything else, including null, is
		// reported with the value attached.
		if (value instanceof Collection) {
			@SuppressWarnings("unchecked") // checked by instanceof
			Collection<T> values = (Collection<T>) value;
			return values;
		}

		// The feature should have been multivalued
		//
		String message = "Feature value for stereotype feature " + stereotype.getQualifiedName() + "::" + featureName + " is not a collection: " + value; //$NON-NLS-1$ //$NON-NLS-2$

		BasicDiagnostic diagnostic = new BasicDiagnostic(PLUGIN_ID, 0, message,
				new Object[] { stereotypeableElement, stereotype, featureName,
						value });

		throw new DiagnosticException(diagnostic);
	}

	@Operation(contextual = true)
	public static <T> Collection<T> addValue(Element stereotypeableElement,
			Stereotype stereotype, String featureName, Object addValue)
			throws DiagnosticException {
		Collection<T> values = getValues(stereotypeableElement, stereotype,
				featureName);
		// The value is cast without a runtime check, so the list itself decides whether it accepts
		// the value's type.
		values.add((T) addValue);
		return values;
	}

	@Operation(contextual = true)
	public static <T> Collection<T> removeValue(Element stereotypeableElement,
			Stereotype stereotype, String featureName, Object removeValue)
			throws DiagnosticException {
		Collection<T> values = getValues(stereotypeableElement, stereotype,
				featureName);
		// Removes one entry that the list finds equal to removeValue; a value that is not present
		// leaves the list unchanged.
		values.remove(removeValue);
		return values;
	}

	@Operation(contextual = true)
	public static <T> Collection<T> addValues(Element stereotypeableElement,
			Stereotype stereotype, String featureName,
			Collection<T> addValues) throws DiagnosticException {
		Collection<T> values = getValues(stereotypeableElement, stereotype,
				featureName);
		values.addAll(addValues);
		return values;
	}

	/**
	 * Removes every entry found in removeValues; T2 lets the caller pass a collection typed
	 * differently from the values.
	 */
	@Operation(contextual = true)
	public static <T, T2> Collection<T> removeValues(
			Element stereotypeableElement, Stereotype stereotype,
			String featureName,
			Collection<T2> removeValues)
			throws DiagnosticException {
		Collection<T> values = getValues(stereotypeableElement, stereotype,
				featureName);
		values.removeAll(removeValues);
		return values;
	}

	/**
	 * Keeps only the entries also found in retainValues, so an empty retainValues empties the
	 * list.
	 */
	@Operation(contextual = true)
	public static <T, T2> Collection<T> retainValues(Element stereotypeableElement,
			Stereotype stereotype, String featureName,
			Collection<T2> retainValues)
			throws DiagnosticException {
		Collection<T> values = getValues(stereotypeableElement, stereotype, featureName);
		values.retainAll(retainValues);
		return values;
	}

	/**
	 * Empties the stereotype property in place and returns the now empty list.
	 */
	@Operation(contextual = true)
	public static <T> Collection<T> clear(Element stereotypeableElement,
			Stereotype stereotype, String featureName)
			throws DiagnosticException {
		Collection<T> values = getValues(stereotypeableElement, stereotype,
				featureName);
		values.clear();
		return values;
	}
}
