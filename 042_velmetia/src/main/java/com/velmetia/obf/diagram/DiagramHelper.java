package com.velmetia.obf.diagram;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.uml2.common.util.CacheAdapter;

/**
 * Finds the diagram elements that show a model element: the objects whose "modelElement"
 * feature refers to it.
 */
public class DiagramHelper {

    private static final String MODEL_ELEMENT_FEATURE = "modelElement";

    private final EObject element;

    protected DiagramHelper(EObject element) {
        this.element = element;
    }

    public static DiagramHelper forElement(EObject element) {
        return new DiagramHelper(element);
    }

    /**
     * The visual elements of the model element, in the order the inverse references are found;
     * empty when none are loaded.
     */
    public List<EObject> getVisualElements() {
        List<EObject> result = new ArrayList<EObject>();
        for (EStructuralFeature.Setting setting : CacheAdapter.getInstance().getInverseReferences(element)) {
            EStructuralFeature feature = setting.getEStructuralFeature();
            if (MODEL_ELEMENT_FEATURE.equals(feature.getName()) && !result.contains(setting.getEObject())) {
                result.add(setting.getEObject());
            }
        }
        return result;
    }
}
