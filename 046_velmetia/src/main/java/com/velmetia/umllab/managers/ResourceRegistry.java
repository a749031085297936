/*
 * Declares an EMF object that groups ItemDefinition items under a model kind, a key and an Eclipse
 * content type, and answers whether a URI, an object or a URI with a content description belongs
 * to it. It also maps between ModelNode entries and URIs, finds or adds ManagedResource objects,
 * and scores an entry against a resource through three computeScore variants that take one, two or
 * three int arguments.
 */
package com.velmetia.umllab.managers;

import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;

public interface ResourceRegistry extends EObject {
    ModelType getKind();

    void setKind(ModelType value);

    EList<ItemDefinition> getItems();

    String getKey();

    void setKey(String value);

    IContentType getContentType();

    void setContentType(IContentType value);

    boolean containsUri(URI uri);

    boolean containsObject(EObject object);

    boolean matchesDescription(URI uriValue, IContentDescription description);

    ModelNode findEntry(URI baseUri);

    URI getUriOf(ModelNode entry);

    double computeScore(ModelNode entryValue, ManagedResource resourceValue, int matcherValue);

    double computeScoreWeighted(ModelNode entryValue, ManagedResource resourceValue, int matcherValue, int dividerValue);

    double computeScoreDetailed(ModelNode entryValue, ManagedResource resourceValue, int matcherValue, int dividerValue, int extraValue);

    boolean isSameEntry(ModelNode entry, ManagedResource resource);

    boolean matchesIndex(ModelNode entry, ManagedResource resource, int matcher);

    ManagedResource findResource(EObject value);

    ManagedResource addResource(URI uri, IContentDescription description);

    boolean hasItemAt(int matcher);

    EList<ItemDefinition> getItemsAt(int index);
}
