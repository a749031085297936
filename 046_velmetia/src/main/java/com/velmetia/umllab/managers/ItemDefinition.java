/*
 * Declares an EMF model object that pairs an ItemHandler, or a handler class, with a literal name,
 * a name, an int flag mask, an ItemFlag feature, a key and a ResourceRegistry, and asks
 * implementations to score and match a path against a ModelElementRef.
 */
package com.velmetia.umllab.managers;

import org.eclipse.emf.ecore.EObject;

public interface ItemDefinition extends EObject {
    ItemHandler getHandler();

    void setHandler(ItemHandler value);

    Class<? extends ItemHandler> getHandlerClass();

    void setHandlerClass(Class<? extends ItemHandler> value);

    String getLiteralName();

    void setLiteralName(String value);

    int getFlags();

    void setFlags(int value);

    String getName();

    void setName(String value);

    ItemFlag getFeature();

    void setFeature(ItemFlag value);

    ResourceRegistry getRegistry();

    void setRegistry(ResourceRegistry value);

    String getKey();

    void setKey(String value);

    double computeScore(String itemPath, ModelElementRef elementRef, int flags);

    boolean matches(String path, ModelElementRef element);
}
