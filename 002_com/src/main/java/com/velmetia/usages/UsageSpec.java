/*
 * Describes one kind of usage by its label, title, keyword and the UML element type it applies to.
 */
package com.velmetia.usages;

import org.eclipse.uml2.uml.Element;

public interface UsageSpec {

    public String getLabel();

    public String getTitle();

    public String getKeyword();

    public Class<? extends Element> getElementType();

}
