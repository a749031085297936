/*
 * Reads and writes EModelElement annotations, keeping most of them as child annotations inside a
 * root annotation whose source is UMLLAB_NS_URI. Lookups route by source: namespace-marked sources
 * go to root children, and other sources go to plain top-level annotations. A top-level annotation
 * found under a child's source is moved into the root and renamed to that source, either on
 * creation or when the model is editable. Detail getters and setters build on these lookups, and
 * removing an annotation also removes any containing annotations that become empty.
 */
package com.velmetia.emf.util;

import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;

import com.velmetia.editing.TransactionUtils;

/**
 * EModelElement Annotation handling.
 * Supports also migration of old annotation source methods
 * 
 * The overall structure looks like this: 
 *      {@link #UMLLAB_NS_URI uml-lab} Annotation
 *      -&gt; Child Annotations with Source
 *      
 *  Additionally there can be so called top-level annotations with sources that contribute
 *  to backward compatibility, but within the uml-lab support it must/can allways be referenced via the uml-lab annotation.
 *          
 */
public class UmlLabAnnotations {
    /**
     * A source made of this value plus "/" is stored as a root child with that prefix stripped.
     */
    public final static String UMLLAB_NS_URI = "http://ns.ixveza.de/umllab";

    /**
     * Gets and creates an EAnnotation.
     * If the source is not defined within the Ixveza namespace the function delegates 
     * to {@link #getEAnnotation(EModelElement, String, boolean)} for supporting the legacy annotation sources.
     * 
     * @param me the annotated element
     * @param source the annotation source
     * @param create whether a missing annotation is created
     * @return the annotation, or null if it does not exist and is not created
     */
    public static EAnnotation getAnnotation(EModelElement me, String source, boolean create) {
        return getAnnotationBySource(me, source, null, create);
    }
    
    public static EAnnotation getAnnotationBySource(EModelElement me, String source, String fallbackSource, boolean create) {

        // A null or exact namespace source selects the root annotation itself.
        if (source == null || source.equals(UMLLAB_NS_URI)) {
            return getUmlLabAnnotation(me, create);
        }
        
        if (source.startsWith(UMLLAB_NS_URI + "/")) {
            return findOrCreateAnnotation(me, source, fallbackSource, create);
        }
        
        // A fallback source or one of these markers selects the root-child scheme; any other
        // source stays a plain top-level annotation.
        if (fallbackSource != null || source.contains("ixveza") || source.contains("umllab") || source.contains("uml-lab") ) {
            return findOrCreateAnnotation(me, source, fallbackSource, create);
        }
        
        return getEAnnotation(me, source, create);
    }
    
    public static EAnnotation getEAnnotation(EModelElement me, String source, boolean create) {
        EAnnotation wsAnn = me.getEAnnotation(source);
        // The new annotation is appended after the element's existing annotations.
        if (wsAnn == null && create) {
            wsAnn = EcoreFactory.eINSTANCE.createEAnnotation();
            wsAnn.setSource(source);
            me.getEAnnotations().add(wsAnn);
        }
        return wsAnn;
    }

    public static EAnnotation getOrCreateAnnotation(EModelElement me, String source, boolean createIfNotExist) {
        return findOrCreateAnnotation(me, source, null, createIfNotExist);
    }


    public static EAnnotation findOrCreateAnnotation(EModelElement me, String source, String newSource, boolean createIfNotExist) {
        if (source == null || source.equals(UMLLAB_NS_URI)) {
            return getUmlLabAnnotation(me, createIfNotExist);
        }
        if (source.startsWith(UMLLAB_NS_URI + "/")) {
            // Example: UMLLAB_NS_URI + "/layout" is looked up as the child source "layout".
            source = source.substring(UMLLAB_NS_URI.length() + 1);
        }
        EAnnotation umlLab = getUmlLabAnnotation(me, false);
        if (umlLab != null) {
            // Only EAnnotation children of the root are scanned, and the first one with a matching
            // source wins.
            for (EAnnotation a : EcoreUtil.<EAnnotation>getObjectsByType(umlLab.getContents(), EcorePackage.Literals.EANNOTATION)) {
                if (source.equals(a.getSource())) {
                    return a;
                }
            }
        }
        
        // does not exist, search legacy annotation sources.
        EAnnotation a = null;
        if (newSource == null) {
            newSource = source;
        }
        // The legacy top-level annotation is looked up under newSource, which defaults to the
        // stripped source.
        EAnnotation a2 = getEAnnotation(me, newSource, false);
        if (a2 != null) {
            a = a2;
        } else if (createIfNotExist){
            a = EcorePackage.eINSTANCE.getEcoreFactory().createEAnnotation();
        }
        // Adding to the root's contents moves an existing top-level annotation out of the element,
        // since contents is a containment list. Without create and edit permission, a legacy
        // annotation is returned where it is.
        if (a != null && (createIfNotExist || isEditable(me))) {
            if (umlLab == null) {
                umlLab = getUmlLabAnnotation(me, true);
            }
            a.setSource(source);
            umlLab.getContents().add(a);
        }
        return a;
    }
    
    public static EAnnotation getUmlLabAnnotation(EModelElement me, boolean create) {
        return getEAnnotation(me, UMLLAB_NS_URI, create);
    }

    public static String getDetail(EModelElement me, String source, String detailKey) {
        return getDetailMigrating(me, source, detailKey, null, null);
    }

    public static String getDetailMigrating(final EModelElement me, String source, String detailKey, String oldSource, String oldDetailKey) {
        EAnnotation a = getAnnotation(me, source, false);
        String data = null;
        if (a != null) {
            data = a.getDetails().map().get(detailKey);
            if (data != null) {
                return data;
            }
        }
        // Migration is attempted only when an old detail key is given; the old source defaults to
        // the new one.
        if (oldDetailKey != null) { // migrate
            if (oldSource == null) {
                oldSource = source;
            }
            // This lookup may itself move a legacy annotation into the root.
            EAnnotation oldA = getOrCreateAnnotation(me, oldSource, false);
            
            if (oldA != null) {
                data = oldA.getDetails().map().get(oldDetailKey);
                if (data != null) {
                    if (isEditable(me)) {
                        if (a == null) {
                            a = getAnnotation(me, source, true);
                        }
                        // Skipped when the annotation and key are the same, because the removeKey
                        // that follows would delete the value just written.
                        if (oldA != a || !detailKey.equals(oldDetailKey)) {
                            a.getDetails().map().put(detailKey, data);
                            oldA.getDetails().removeKey(oldDetailKey);
                            if (isEmptyAnnotation(oldA)) {
                                removeAnnotation(oldA);
                            }
                        }
                    }
                    // The old value is returned even when the model is not editable; the move then
                    // waits for a later editable call.
                    return data;
                }
            }
        }
        return null;
    }

    private static boolean isEditable(EModelElement me) {
        TransactionalEditingDomain ed = TransactionUtil.getEditingDomain(me);
        // An element without an editing domain counts as editable. Otherwise a writable
        // transaction is required and the resource must not be read-only.
        return ed == null || (TransactionUtils.isWritableTransaction(ed) && !ed.isReadOnly(me.eResource()));
    }

    public static void setDetail(final EModelElement me, String source, String detailKey, String value) {
        // An annotation is created only for a non-null value; a null value means the detail is
        // removed.
        EAnnotation a = getAnnotation(me, source, value != null);
        if (value != null) {
            a.getDetails().put(detailKey, value);
        } else if (a != null) {
            a.getDetails().removeKey(detailKey);
            if (isEmptyAnnotation(a)) {
                removeAnnotation(a);
            }
        }
    }

    public static boolean isEmptyAnnotation(EAnnotation a) {
        return a.getDetails().isEmpty() && a.getContents().isEmpty() && a.getReferences().isEmpty();
    }
    
    public static void removeAnnotation(EAnnotation a) {
        // remember the container, it is removed as well if it becomes empty
        EObject annotationContainer = a.eContainer();
        // The container is read before removal because removal clears it. The recursion climbs
        // until it reaches a non-empty annotation or a container that is not an annotation.
        // Example: removing the root's only child leaves the root empty, so the root is removed
        // too.
        EcoreUtil.remove(a);

        if (annotationContainer instanceof EAnnotation ) {
            EAnnotation container = (EAnnotation) annotationContainer;
            if (isEmptyAnnotation(container)) {
                removeAnnotation(container);
            }
        }
    }

    public static void mergeAnnotation(EAnnotation victim, EAnnotation merged) {
        // The merged annotation's contents move into the victim, since contents is a containment
        // list.
        victim.getDetails().putAll(merged.getDetails());
        victim.getContents().addAll(merged.getContents());
        victim.getReferences().addAll(merged.getReferences());
    }
}
