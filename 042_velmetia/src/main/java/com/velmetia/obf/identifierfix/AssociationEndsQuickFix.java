/*
 * Quick fix for an Association marker. It loads the marked element through the base class, reads
 * the association's member ends and searches the association's diagram for an association visual
 * whose source and target both resolve to Classifiers. The visual search matches visuals by
 * runtime class name and reads their ends reflectively through EMF structural features. When the
 * marked element is not an Association, an error is logged together with a fresh exception.
 */
package com.velmetia.obf.identifierfix;

import com.velmetia.obf.diagram.DiagramHelper;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.plugin.Messages;

import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;

public class AssociationEndsQuickFix extends ElementQuickFix {

    /**
     * Label and description are literal strings and no image is passed, so getDescription returns
     * the given text and not the generic fallback.
     */
    public AssociationEndsQuickFix(String resourcePath, String uriFragment) {
        super("Fix Association: Add Missing Member Ends.",
                "Repairs the Association by adding the missing member ends.", null, resourcePath,
                uriFragment);
    }

    @Override
    public void run(IMarker marker) {
        EObject eObj = findElement();
        if (eObj instanceof Association) {
            Association assoc = (Association) eObj;
            EList<Property> memberEnds = assoc.getMemberEnds();
            if (memberEnds.size() == 1) {
                Property existingEnd = memberEnds.get(0);
            }

            // find a visual representation of the Association
            Classifier[] endClassifiers = findVisualClassifiers(assoc);
            if (memberEnds.size() != 0 && endClassifiers != null) {
                Type sourceType = memberEnds.get(0).getType();
                Classifier targetClassifier = endClassifiers[0];


            }

        } else {
            UmlLabLogger.getInstance().log(Messages.MemberNameFix_1, new RuntimeException());
        }
    }

    /**
     * Returns the source and target classifiers of the first association visual, in the helper's
     * order, whose ends both resolve. A visual with one unresolved end is skipped, and null comes
     * back when no visual qualifies.
     */
    private Classifier[] findVisualClassifiers(Association assoc) {
        DiagramHelper helper = DiagramHelper.forElement(assoc);
        List<?> visuals = helper.getVisualElements();
        for (Object o : visuals) {
            // The match is on the exact class name, so a subclass of that visual implementation is
            // not recognised.
            if ("com.velmetia.uml.diagrams.classifier.impl.AssociationVisualImpl".equals(o
                    .getClass().getName())) {
                EObject visualAssoc = (EObject) o;
                Classifier srcClassifier = findEndClassifier("source", visualAssoc);
                Classifier targetClassifier = findEndClassifier("target", visualAssoc);
                if (srcClassifier != null && targetClassifier != null) {
                    return new Classifier[] {
                            srcClassifier, targetClassifier
                    };
                }
            }
        }

        return null;
    }

    /**
     * Reads the named reference of the visual, either source or target, and then that end's
     * modelElement feature. It returns null if the end is unset or its model element is not a
     * Classifier.
     */
    private Classifier findEndClassifier(String feature, EObject visualAssoc) {
        EObject endAssociationEnd =
                (EObject) visualAssoc.eGet(visualAssoc.eClass().getEStructuralFeature(feature));
        if (endAssociationEnd != null) {
            Object end =
                    endAssociationEnd.eGet(endAssociationEnd.eClass()
                            .getEStructuralFeature("modelElement"));
            if (end instanceof Classifier) {
                return (Classifier) end;
            }
        }
        return null;
    }
}
