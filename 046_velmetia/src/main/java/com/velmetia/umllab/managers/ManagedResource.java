/*
 * Declares a ModelNode addressed by a URI that holds a root object, a time stamp, a ModelSet and
 * an Eclipse content description, and reports a base URI and whether it is loaded.
 */
package com.velmetia.umllab.managers;

import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;

public interface ManagedResource extends ModelNode {

    URI getUri();

    void setUri(URI uri);

    EObject getRootObject();

    void setRootObject(EObject value);

    long getTimeStamp();

    void setTimeStamp(long value);

    ModelSet getModelSet();

    void setModelSet(ModelSet value);

    IContentDescription getContentDescription();

    void setContentDescription(IContentDescription value);

    URI getBaseUri();

    boolean isLoaded();
}
