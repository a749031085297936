/*
 * Upgrades diagram files saved in an older layout while they are read, as a ModelEvolutionStep
 * working with EvolutionXMLHelper. It translates old feature names, attribute values and type
 * names to the current model. Features that moved from the diagram item to its visual properties
 * are redirected to a VisualStyle, which is created on demand on the owning DiagramObject.
 */
package com.velmetia.obf.diagramfix;

import com.velmetia.diagrams.AggregationKind;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.xmi.EvolutionXMLHelper;
import com.velmetia.diagrams.xmi.ModelEvolutionStep;
import com.velmetia.uml.diagrams.classifier.ConnectorKind;
import com.velmetia.uml.diagrams.classifier.QuoteStyle;

import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EStructuralFeature;

public class DiagramAttributeFixer extends ModelEvolutionStep {
    /**
     * Mutates and returns the same QualifiedFeature. On DIAGRAM_ITEM, attributeName is renamed to
     * the visual-attribute-properties feature. Any other name that VISUAL_PROPERTIES also declares
     * has its class switched there, and names found on neither class are left unchanged.
     */
    protected EvolutionXMLHelper.QualifiedFeature mapFeature(EvolutionXMLHelper.QualifiedFeature attr) {
        if (DiagramsPackage.Classifiers.DIAGRAM_ITEM == attr.getEClass()) {
            if ("attributeName".equals(attr.getName())) {
                attr.setName(DiagramsPackage.Classifiers.DIAGRAM_ITEM_VISUAL_ATTRIBUTE_PROPERTIES.getName());
            } else {
                // features that now belong to the settings object are moved there
                final EStructuralFeature feature = DiagramsPackage.Classifiers.VISUAL_PROPERTIES.getEStructuralFeature(attr.getName());
                if (null != feature) {
                    attr.setEClass(DiagramsPackage.Classifiers.VISUAL_PROPERTIES);
                    attr.setName(feature.getName());
                }
            }
        }
        return attr;
    }

    protected String mapValue(String attributeName, String newValuePostfix) {
        // aggregationKind values are stored as numeric codes, so "2" becomes the COMPOSITE
        // literal. Any code other than 0, 1 or 2 maps to null.
        if ("aggregationKind".equals(attributeName)) {
            return aggregationKindLiteral(newValuePostfix);
        } else if ("presentationStyle".equals(attributeName)) {
            // Every presentationStyle and defaultValuePresentation value is replaced by one fixed
            // literal, whatever was stored; other attributes keep their value.
            return ConnectorKind.CONNECTION.getLiteral();
        } else if ("defaultValuePresentation".equals(attributeName)) {
            return QuoteStyle.NO_QUOTES.getLiteral();
        }
        return newValuePostfix;
    }

    protected EClassifier mapType(EFactory classifierFactory, String classifierNonQualifiedName) {
        if ("ContainmentVisual".equals(classifierNonQualifiedName)) {
            return DiagramsPackage.Classifiers.CONTAINMENT_VISUAL;
        } else if ("ConnectionVisual".equals(classifierNonQualifiedName)) {
            return DiagramsPackage.Classifiers.CONNECTION_VISUAL;
        } else if ("CommentVisual".equals(classifierNonQualifiedName)) {
            return DiagramsPackage.Classifiers.COMMENT_VISUAL;
        }

        // Type names other than these three map to null.
        return null;
    }

    private String aggregationKindLiteral(String value) {
        String literal = null;
        if ("0".equals(value)) {
            literal = AggregationKind.NONE.getLiteral();
        } else if ("1".equals(value)) {
            literal = AggregationKind.SHARED.getLiteral();
        } else if ("2".equals(value)) {
            literal = AggregationKind.COMPOSITE.getLiteral();
        }
        return literal;
    }

    @Override
    public void applyChange(EvolutionXMLHelper context, EvolutionXMLHelper.FeatureChange changedObject) {
        // values of settings features are redirected to the owner's settings object, created on demand
        if (changedObject.getObject() instanceof DiagramObject &&
                changedObject.getFeature().getEContainingClass() == DiagramsPackage.Classifiers.VISUAL_PROPERTIES) {
            // Only settings features of a DiagramObject take this path. The change is retargeted
            // to the style object and applied through the context directly instead of through the
            // superclass.
            final DiagramObject objectWithDiagram = (DiagramObject) changedObject.getObject();
            VisualStyle diagram = objectWithDiagram.getStyle();
            if (diagram == null) {
                diagram = DiagramsFactory.eINSTANCE.createVisualStyle();
                objectWithDiagram.setStyle(diagram);
            }

            changedObject.setObject(diagram);
            context.applyChange(changedObject);
        } else {
            super.applyChange(context, changedObject);
        }
    }
}
