package com.velmetia.obf.diagramfix;

import com.velmetia.diagrams.AggregationKind;
import com.velmetia.diagrams.DiagramSettings;
import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.obf.migration.MigrationContext;
import com.velmetia.obf.migration.MigrationHandler;
import com.velmetia.obf.settings.DiagramSettingsOwner;
import com.velmetia.uml.diagrams.classifier.ConnectorKind;
import com.velmetia.uml.diagrams.classifier.QuoteStyle;

import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Rewrites attribute references, default values and classifier names read during migration into
 * the current diagram model, and sends settings values to a separate settings object.
 */
public class DiagramAttributeFixer extends MigrationHandler {
    /**
     * Changes only references owned by DIAGRAM_SETTINGS_OWNER and returns the same object it was
     * given, changed in place.
     */
    public MigrationContext.FeatureReference fixAttribute(MigrationContext.FeatureReference attr) {
        if (DiagramsPackage.Literals.DIAGRAM_SETTINGS_OWNER == attr.getOwnerClass()) {
            if ("attributeName".equals(attr.getName())) {
                // This name is tested before the settings lookup, so it is renamed on the owner
                // and never moved to the settings class.
                attr.setName(DiagramsPackage.Literals.RENAMED_ATTRIBUTE.getName());
            } else {
                // features that now belong to the settings object are moved there
                final EStructuralFeature feature = DiagramsPackage.Literals.DIAGRAM_SETTINGS.getEStructuralFeature(attr.getName());
                // Names that DIAGRAM_SETTINGS does not know keep their owner class and name.
                if (null != feature) {
                    attr.setOwnerClass(DiagramsPackage.Literals.DIAGRAM_SETTINGS);
                    attr.setName(feature.getName());
                }
            }
        }
        return attr;
    }

    /**
     * aggregationKind maps numeric strings, the two presentation attributes always get a fixed
     * literal whatever the input, and any other attribute passes its value through.
     */
    public String mapDefaultValue(String attributeName, String newValuePostfix) {
        if ("aggregationKind".equals(attributeName)) {
            // Values other than "0", "1" or "2" give null here, not the original value.
            return aggregationKindLiteral(newValuePostfix);
        } else if ("presentationStyle".equals(attributeName)) {
            return ConnectorKind.CONNECTION.getLiteral();
        } else if ("defaultValuePresentation".equals(attributeName)) {
            return QuoteStyle.NO_QUOTES.getLiteral();
        }
        return newValuePostfix;
    }

    public EClassifier getEClassifier(EFactory classifierFactory, String classifierNonQualifiedName) {
        if ("ContainmentVisual".equals(classifierNonQualifiedName)) {
            return DiagramsPackage.Literals.CONTAINMENT_VISUAL;
        } else if ("ConnectionVisual".equals(classifierNonQualifiedName)) {
            return DiagramsPackage.Literals.CONNECTION_VISUAL;
        } else if ("CommentVisual".equals(classifierNonQualifiedName)) {
            return DiagramsPackage.Literals.COMMENT_VISUAL;
        }

        // Any other name, including null, gives null.
        return null;
    }

    /**
     * "0" gives NONE, "1" SHARED and "2" COMPOSITE; any other string or null gives null.
     */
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
    public void handleValue(MigrationContext context, MigrationContext.FeatureValue changedObject) {
        // values of settings features are redirected to the owner's settings object, created on demand
        if (changedObject.getObject() instanceof DiagramSettingsOwner &&
                changedObject.getFeature().getEContainingClass() == DiagramsPackage.Literals.DIAGRAM_SETTINGS) {
            final DiagramSettingsOwner objectWithDiagram = (DiagramSettingsOwner) changedObject.getObject();
            DiagramSettings diagram = objectWithDiagram.getDiagramSettings();
            // The new settings object is attached to the owner before the redirect, so the value
            // lands on the stored object and later settings values reuse it.
            if (diagram == null) {
                diagram = DiagramsFactory.eINSTANCE.createDiagramSettings();
                objectWithDiagram.setDiagramSettings(diagram);
            }

            // Must come before applyValue, which otherwise would write the settings feature onto
            // the owner.
            changedObject.setObject(diagram);
            context.applyValue(changedObject);
        } else {
            super.handleValue(context, changedObject);
        }
    }
}
