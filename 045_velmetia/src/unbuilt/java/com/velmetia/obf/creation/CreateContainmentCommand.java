/*
 * Moves the model element behind a diagram source into the model element behind a diagram target,
 * so the target becomes the container. Before the move, prepareContainment runs preparation hooks
 * for the package-onto-classifier case. canExecute refuses a target lying inside the source, and a
 * package already nested in the target package. getEdge finds and caches the diagram link from
 * source to target.
 */
package com.velmetia.obf.creation;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.diagrams.DiagramLink;
import com.velmetia.diagrams.LinkedElement;
import com.velmetia.obf.commands.RelationshipCommandBase;
import com.velmetia.obf.config.ElementTypes;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.uml.ClassifierHelper;
import com.velmetia.uml.diagrams.classifier.ClassifierElement;
import com.velmetia.uml.diagrams.classifier.ExcludedClassifierElement;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Component;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.PackageableElement;
import org.eclipse.uml2.uml.Relationship;

public class CreateContainmentCommand extends
        RelationshipCommandBase<Relationship> {
    
    public CreateContainmentCommand(DiagramEditor editingDomain) {
        super("Create Containment", editingDomain, ElementTypes.CONTAINMENT); //$NON-NLS-1$
    }
    
    @Override
    public void doExecute() {
        prepareContainment();
        
        EObject sourceNode = getSourceElement().getElement();
        EObject targetNode = getTargetElement().getElement();

        // Components are tested first because a component is also a classifier; if this check came
        // later, component targets would go to the nested-classifier branch. The source must be a
        // PackageableElement.
        if (targetNode instanceof Component) {
            ((Component) targetNode).getPackagedElements().add((PackageableElement) sourceNode);
        } else if (sourceNode instanceof Classifier && targetNode instanceof Classifier) {
            // classifier in a classifier
            ClassifierHelper.getNestedClassifiers((Classifier) targetNode).add(
                    (Classifier) sourceNode);
        } else if (targetNode instanceof Package) {
            // package targets accept either a package or a classifier
            Package targetPackage = (Package) targetNode;
            // If the target is a package and the source is neither a package nor a classifier,
            // nothing happens and failContainment is not called.
            if (sourceNode instanceof Package) {
                Package packageRef = (Package) sourceNode;
                targetPackage.getNestedPackages().add(packageRef);
            } else if (sourceNode instanceof Classifier) {
                ((Classifier) sourceNode).setPackage(targetPackage);
            }
        } else {
            // Reached for any other combination; the command throws IllegalArgumentException.
            failContainment();
        }
    }
    
    @Override
    public boolean canExecute() {
        boolean can = super.canExecute();
        if (can && getTargetElement() != null) {
            EObject target = getTargetElement().getElement();
            EObject source = getSourceElement().getElement();
            // to prevent reflexive containments
            TreeIterator<EObject> sourceChildren = EcoreUtil.getAllProperContents(
                    source, false);
            // Walks every element contained in the source without resolving proxies. Finding the
            // target there means the move would put the source inside its own descendant, a cycle
            // in the containment tree, so execution is refused.
            while (sourceChildren.hasNext()) {
                EObject child = sourceChildren.next();
                if (child == target) {
                    can = false;
                    break;
                }
            }
            if (can) {
                // ensure we not create same containment twice
                if (target instanceof Package) {
                    if (source instanceof Package) {
                        // Only package-in-package duplicates are detected; other pairs pass this
                        // test.
                        if (((Package) target).getNestedPackages().contains(source)) {
                            can = false;
                        }
                    }
                }
            }
        }
        return can;
    }

    private void prepareContainment() {
        DiagramElement sourceElement = getSourceElement();
        DiagramElement targetElement = getTargetElement();
        // Preparation runs only when a diagram package meets a classifier element that is not an
        // excluded one, and the target is prepared before the source.
        if (sourceElement instanceof com.velmetia.uml.diagrams.classifier.Package
                && targetElement instanceof ClassifierElement
                && !(targetElement instanceof ExcludedClassifierElement)) {
            prepareTargetFor(targetElement);
            prepareSourceFor(sourceElement);
        }
    }

    private void failContainment() {
        throw new IllegalArgumentException(
                "Unable to create a containment between '" + getSourceElement() + "' and '" + getTargetElement() + "'"); //$NON-NLS-2$ //$NON-NLS-3$
    }

    private DiagramLink edge;

    /**
     * The link is taken lazily from the source's link when that link ends at the current target.
     * If there is no such link, null is returned and the lookup runs again on the next call; a
     * link once found is kept.
     */
    public DiagramElement getEdge() {
        if (edge == null) {
            if (getSourceElement() instanceof LinkedElement) {
                DiagramLink pe = ((LinkedElement) getSourceElement()).getLink();
                if (pe != null && pe.getTargetElement() == getTargetElement()) {
                    edge = pe;
                }
            }
        }
        return edge;
    }
}
