package com.velmetia.diagrams;

import org.eclipse.emf.ecore.EModelElement;

/**
 * The model object <b>ModelBase</b> (EClass "ModelBase").
 */
public interface Annotation extends EModelElement, Removable {
}
