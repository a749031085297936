package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Alias</b></em>': the abstract base of the values
 * kept for a template node (an object, a serialized value, code, a terminal text or a loop).
 *
 * @model abstract="true"
 */
public interface CodeNode extends EObject
{
} // CodeNode
