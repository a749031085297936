/*
 * Declares an EMF object describing a model by kind, name, description and location URI, with a
 * parent descriptor and an isSameAs test against another descriptor.
 */
package com.velmetia.umllab.managers;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;

public interface ModelDescriptor extends EObject {
    ModelType getKind();

    void setKind(ModelType value);

    String getName();

    void setName(String value);

    String getDescription();

    void setDescription(String value);

    URI getLocation();

    void setLocation(URI value);

    boolean isSameAs(ModelDescriptor other);

    ModelDescriptor getParent();

    void setParent(ModelDescriptor value);
}
