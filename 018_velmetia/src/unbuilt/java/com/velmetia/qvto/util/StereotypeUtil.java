package com.velmetia.qvto.util;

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

/**
 * QVTo black-box operations for applying profiles and for reading or editing multi-valued
 * stereotype properties. Every failure surfaces as a DiagnosticException with this namespace as
 * its source.
 */
public class StereotypeUtil {
	
	private static final String NAMESPACE = "com.velmetia.qvto";
	
	/**
     * Applies the profile model at the URI <b>profileUri</b> to the package <b>pkg</b>.
     * 
     * @param pkg The package to which the profile should be applied.
     * @param profileUri The uri of the profile model that should be applied.
     * @return The applied profile model.
     * @throws DiagnosticException If the applying of the profile fails.
     */
    @Operation(contextual=true, kind=Operation.Kind.QUERY)
    public static Profile applyProfile(org.eclipse.uml2.uml.Package pkg, String profileUri) throws DiagnosticException {
        URI uri;
        try {
            // A malformed string is reported as a diagnostic with the parsing exception attached,
            // not rethrown raw.
            uri = URI.createURI(profileUri, true);
        } catch(IllegalArgumentException ex) {
            BasicDiagnostic diagnostic = new BasicDiagnostic(NAMESPACE, 0, "Invalid profile URI: " + profileUri, null);
            diagnostic.add(BasicDiagnostic.toDiagnostic(ex));
            throw new DiagnosticException(diagnostic);
        }
        // The profile is loaded into the same resource set as the package, so a profile resource
        // that is already loaded there is reused rather than loaded twice.
        ResourceSet resourceSet = pkg.eResource() == null ? null : pkg.eResource().getResourceSet();
        if(resourceSet == null) {
            BasicDiagnostic diag = new BasicDiagnostic(NAMESPACE, 0, "Model not part of a resource set: " + pkg,
                new Object[] { pkg });
            throw new DiagnosticException(diag);
        }
        Resource profileResource;
        try {
            // Loads on demand. Errors recorded on the resource without an exception are turned
            // into a DiagnosticException by the next line.
            profileResource = resourceSet.getResource(uri, true);
            reportLoadErrors(profileUri, profileResource.getErrors());
        } catch(Exception ex) {
            // A Resource.Diagnostic exception carries a position, so it is reported with line and
            // column. reportLoadErrors always throws for a one-element list, so the generic
            // wrapping below runs only for other exceptions.
            if(ex instanceof Resource.Diagnostic) {
                reportLoadErrors(profileUri, Collections.singletonList((Resource.Diagnostic)ex));
            }
            // loading error without diagnosable information, wrap directly
            BasicDiagnostic diagnostic = new BasicDiagnostic(NAMESPACE, 0, "Error loading profile " + profileUri, null);
            diagnostic.add(BasicDiagnostic.toDiagnostic(ex));
            throw new DiagnosticException(diagnostic);
        }
        // Takes the first Profile found among the resource's root objects.
        Profile profile = (Profile)EcoreUtil.getObjectByType(profileResource.getContents(), UMLPackage.Literals.PROFILE);
        if(profile == null) {
            BasicDiagnostic diag = new BasicDiagnostic(NAMESPACE, 0, "No profile found in " + profileUri, null);
            throw new DiagnosticException(diag);
        }
        pkg.applyProfile(profile);
        return profile;
    }
    
    /**
     * Reports resource errors as a {@link DiagnosticException}.
     * 
     * @param profileUri The uri of the profile for which the diagnostics should be generated.
     * @param loadErrors The diagnostics of the loading of the given profile uri.
     * @throws DiagnosticException If the given collection of <b>loadErrors</b> is not empty.
     */
    private static void reportLoadErrors(String profileUri, List<Resource.Diagnostic> loadErrors)
        throws DiagnosticException {
        // An empty list means a clean load, and nothing is thrown.
        if(loadErrors.isEmpty()) {
            return;
        }
        BasicDiagnostic diag = new BasicDiagnostic(NAMESPACE, 0, "Error loading profile " + profileUri, null);
        for(Resource.Diagnostic errorDiag : loadErrors) {
            // Each error becomes a child diagnostic, and the original diagnostic is kept as its
            // data. For example, message "x" at line 12, column 5 gives "x at (12,5)".
            diag.add(new BasicDiagnostic("org.eclipse.emf.ecore", 0, errorDiag.getMessage() +
                " at (" + errorDiag.getLine() + "," + errorDiag.getColumn() + ")", new Object[] { errorDiag }));
        }
        // Reached for any non-empty list, so callers can treat a normal return as success.
        throw new DiagnosticException(diag);
    }
	
	
	/**
     * Retrieves the multi-valued feature value of a stereotype that is applied to a UML element.
     * 
     * @param element The element on which the stereotype is applied.
     * @param stereotype The stereotype from which the value should be retrieved.
     * @param featureName The name of the feature from which the value should be retrieved.
     * @return The feature value.
     * @throws DiagnosticException If the feature value could not be retrieved.
     */
    @Operation(contextual=true, kind=Operation.Kind.QUERY)
    @SuppressWarnings("unchecked")
    public static <T> Collection<T> getValues(Element element, Stereotype stereotype, String featureName)
        throws DiagnosticException {
        // The checks run in this order so the message names the first thing missing: the
        // application, then the feature, then multiplicity.
        EObject stAppl = element.getStereotypeApplication(stereotype);
        if(stAppl == null) {
            BasicDiagnostic diag = new BasicDiagnostic(NAMESPACE, 0, "Stereotype not applied: " +
                stereotype.getQualifiedName(), new Object[] { element, stereotype });
            throw new DiagnosticException(diag);
        }
        // The feature is looked up by exact name on the stereotype application's class, not on the
        // stereotype.
        EStructuralFeature feature = stAppl.eClass().getEStructuralFeature(featureName);
        if(feature == null) {
            BasicDiagnostic diag = new BasicDiagnostic(NAMESPACE, 0, "Unknown feature " + featureName +
                " for stereotype " + stereotype.getQualifiedName(), new Object[] { element, stereotype, featureName });
            throw new DiagnosticException(diag);
        }
        if(!feature.isMany()) {
            BasicDiagnostic diag = new BasicDiagnostic(NAMESPACE, 0, "Feature " + featureName +
                " is not multivalued for stereotype " + stereotype.getQualifiedName(), new Object[] { element, stereotype, featureName });
            throw new DiagnosticException(diag);
        }
        // For a many-valued feature EMF returns the live list, so the callers below modify the
        // stereotype application directly rather than a copy.
        Object featureValue = stAppl.eGet(feature);
        if(featureValue instanceof Collection<?>) {
            return (Collection)featureValue;
        }
        BasicDiagnostic diag = new BasicDiagnostic(NAMESPACE, 0, "Feature value for stereotype feature " +
            stereotype.getQualifiedName() + "::" + featureName + " is not a collection: " + featureValue,
            new Object[] { element, stereotype, featureName, featureValue });
        throw new DiagnosticException(diag);
    }
    
    /**
     * Adds the given <b>newValue</b> to the multi-valued feature value of a stereotype that is applied to a UML element.
     * 
     * @param element The element on which the stereotype is applied.
     * @param stereotype The stereotype from which the value should be retrieved.
     * @param featureName The name of the feature from which the value should be retrieved.
     * @param newValue The value to add.
     * @return The feature value.
     * @throws DiagnosticException If the feature value could not be retrieved.
     */
    @Operation(contextual=true)
    public static <T> Collection<T> addValue(Element element, Stereotype stereotype, String featureName, Object newValue)
        throws DiagnosticException {
        Collection<T> oldValues = getValues(element, stereotype, featureName);
        // The cast is unchecked, so the list itself decides whether an element of the wrong type
        // is accepted.
        oldValues.add((T)newValue);
        return oldValues;
    }

    /**
     * Removes the given <b>oldValue</b> from the multi-valued feature value of a stereotype that is applied to a UML
     * element.
     * 
     * @param element The element on which the stereotype is applied.
     * @param stereotype The stereotype from which the value should be retrieved.
     * @param featureName The name of the feature from which the value should be retrieved.
     * @param oldValue The value to remove.
     * @return The feature value.
     * @throws DiagnosticException If the feature value could not be retrieved.
     */
    @Operation(contextual=true)
    public static <T> Collection<T> removeValue(Element element, Stereotype stereotype, String featureName,
        Object oldValue) throws DiagnosticException {
        Collection<T> oldValues = getValues(element, stereotype, featureName);
        // Removes one matching occurrence. A value that is not present leaves the list unchanged,
        // and no error is raised.
        oldValues.remove(oldValue);
        return oldValues;
    }

    /**
     * Adds the given <b>newValues</b> to the multi-valued feature value of a stereotype that is applied to a UML element.
     * 
     * @param element The element on which the stereotype is applied.
     * @param stereotype The stereotype from which the value should be retrieved.
     * @param featureName The name of the feature from which the value should be retrieved.
     * @param newValues The values to add.
     * @return The feature value.
     * @throws DiagnosticException If the feature value could not be retrieved.
     */
    @Operation(contextual=true)
    public static <T> Collection<T> addValues(Element element, Stereotype stereotype, String featureName,
        Collection<T> newValues) throws DiagnosticException {
        Collection<T> oldValues = getValues(element, stereotype, featureName);
        // Values are appended after the existing ones, in the iteration order of newValues.
        oldValues.addAll(newValues);
        return oldValues;
    }

    /**
     * Removes the given <b>oldValues</b> from the multi-valued feature value of a stereotype that is applied to a UML
     * element.
     * 
     * @param element The element on which the stereotype is applied.
     * @param stereotype The stereotype from which the value should be retrieved.
     * @param featureName The name of the feature from which the value should be retrieved.
     * @param oldValues The values to remove.
     * @return The feature value.
     * @throws DiagnosticException If the feature value could not be retrieved.
     */
    @Operation(contextual=true)
    public static <T, T2> Collection<T> removeValues(Element element, Stereotype stereotype, String featureName,
        Collection<T2> oldValues) throws DiagnosticException {
        Collection<T> values = getValues(element, stereotype, featureName);
        // Removes every occurrence of each given value. Values that are not present are ignored.
        values.removeAll(oldValues);
        return values;
    }

    /**
     * Retains the given <b>keptValues</b> of the multi-valued feature value of a stereotype that is applied to a UML
     * element. All other values will be removed.
     * 
     * @param element The element on which the stereotype is applied.
     * @param stereotype The stereotype from which the value should be retrieved.
     * @param featureName The name of the feature from which the value should be retrieved.
     * @param keptValues The elements that are not removed but retained in the features with their possibly old position.
     * @return The feature value.
     * @throws DiagnosticException If the feature value could not be retrieved.
     */
    @Operation(contextual=true)
    public static <T, T2> Collection<T> retainValues(Element element, Stereotype stereotype, String featureName,
        Collection<T2> keptValues) throws DiagnosticException {
        Collection<T> values = getValues(element, stereotype, featureName);
        // Remaining elements keep their relative order.
        values.retainAll(keptValues);
        return values;
    }

    /**
     * Clears the multi-valued feature value of a stereotype that is applied to a UML element.
     * 
     * @param element The element on which the stereotype is applied.
     * @param stereotype The stereotype from which the value should be retrieved.
     * @param featureName The name of the feature from which the value should be retrieved.
     * @return The feature value.
     * @throws DiagnosticException If the feature value could not be retrieved.
     */
    @Operation(contextual=true)
    public static <T> Collection<T> clear(Element element, Stereotype stereotype, String featureName)
        throws DiagnosticException {
        Collection<T> values = getValues(element, stereotype, featureName);
        // The same list, now empty, is returned, so the caller still holds the live feature value.
        values.clear();
        return values;
    }

}
