/*
 * Declares an EMF handler linked to one ItemDefinition that exposes isEnabled, reports whether it
 * handles an object, a URI or a URI with a content description, and supplies a label for each of
 * those three inputs.
 */
package com.velmetia.umllab.managers;

import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;

public interface ItemHandler extends EObject {
    boolean isEnabled();

    ItemDefinition getDefinition();

    void setDefinition(ItemDefinition value);

    boolean handles(EObject object);

    boolean handlesUri(URI uri);

    boolean handlesDescription(URI uri, IContentDescription description);

    String getLabel(EObject object);

    String getUriLabel(URI uri);

    String getDescriptionLabel(URI uri, IContentDescription description);
}
