package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

import org.eclipse.emf.ecore.EObject;

/**
 * Root class of hierarchy contained by a GroupEntry
 */
public interface LayoutItem extends EObject {
}
