package com.velmetia.diagrams.util2;

import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.diagrams.Removable;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Utility class for deletion of diagram elements.
 */
public class ElementDeleter {

    /**
	 * Inhibits instantiation.
	 */
	protected ElementDeleter() {
    }
    
    /**
     * Deletes the element from the model, running through the containment
     * hierarchy and calling {@link Removable#removeYou()} on contained
     * removable objects.
     */
    public static void delete(Removable e) {
        // The element itself is not asked to removeYou. Only its contained removable children are.
        deleteRecursively(e);
    }

    /**
     * Deletes the element recursively by connectedness graph. That is, further
     * objects connected to the current element are deleted by the following
     * rule:
     * <ol> <li> If the connection involves <em>contained objects</em>, then
     * {@link Removable#removeYou()} is called for every contained removable
     * object, and other contained objects are deleted recursively. </li>
     * <li> If the feature is <em>changeable</em> and is not a container
     * reference, then it is unset. </li> </ol>
     * @param element The element being deleted.
     */
    public static void deleteRecursively(EObject element) {
        // All features are visited, inherited ones included. Every child is emptied before this
        // element is detached at the end.
        for (Iterator it = element.eClass().getEAllStructuralFeatures()
            .iterator(); it.hasNext();) {
            /*
             * For all the features of the current element.
             */
            EStructuralFeature sf = (EStructuralFeature) it.next();
            // Passing false avoids resolving proxies, so objects in unloaded resources are not
            // loaded just to be deleted.
            Object value = element.eGet(sf, false); 
            if (value == null) {
                /*
                 * Nothing stored in the current feature of the current element.
                 */
                continue;
            } else {
                if (sf instanceof EReference) {
                    /*
                     * Current feature involves a connection.
                     */
                    EReference ref = (EReference) sf;
                    // A single value that the element does not contain (a position or an anchor that
                    // a volatile feature shows from an attribute) is only unset below, not deleted.
                    if (ref.isContainment() && (ref.isMany() || ((EObject) value).eContainer() == element)) {
                        /*
                         * The connection is about contained objects.
                         */
                        boolean isRemovable = DiagramsPackage.Classifiers.OBJECT_BASE
                            .isSuperTypeOf(ref.getEReferenceType());
                        // Removability comes from the declared reference type. A list typed above
                        // Removable takes the recursive branch even if it holds Removable
                        // instances.
                        if (ref.isMany()) {
                            Collection col = (Collection) value;
                            if (!col.isEmpty()) {
                                // The list is copied into an array first because removeYou and
                                // deleteRecursively detach children from this very list. Iterating
                                // the live list would skip elements or fail.
                                if (isRemovable) {
                                    /*
                                     * A number of removable objects that must
                                     * be called to be deleted.
                                     */
                                    Removable[] toBeRemoved = (Removable[]) col
                                        .toArray(new Removable[col.size()]);
                                    for (Removable r : toBeRemoved)
                                        r.removeYou();
                                } else {
                                    /*
                                     * A number of non-removable objects that
                                     * must be removed recursively.
                                     */
                                    EObject[] toBeRemoved = (EObject[]) col
                                        .toArray(new EObject[col.size()]);
                                    for (EObject r : toBeRemoved)
                                        deleteRecursively(r);
                                }
                            }
                        } else {
                            if (isRemovable) {
                                /*
                                 * The feature stores a single removable object.
                                 */
                                ((Removable) value).removeYou();
                            } else {
                                /*
                                 * The feature stores a single non-removable
                                 * object.
                                 */
                                deleteRecursively((EObject) value);
                            }
                        }
                    } else { 
                        // The container reference is left alone, so the element stays in its
                        // container until EcoreUtil.remove detaches it in one step.
                        if (ref.isContainer())
                            /*
                             * The connection is a containment pointer.
                             */ 
                            continue;
                    }
                }
                // This is reached for attributes, containment references and cross references
                // alike. Unsetting a reference that has an opposite also updates the other side.
                if (sf.isChangeable()) {
                    /*
                     * The feature is settable.
                     */
                    element.eUnset(sf);
                }
            }
        }
        /*
         * Finally remove the object from its container.
         */
        EcoreUtil.remove(element);
    }
}
