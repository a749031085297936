/*
 * An element with a name and an AttributeLabel, set through setName2 and setLabel.
 */
package com.velmetia.diagrams;

public interface Attribute2 extends Element2 {
    public String getName();

    public void setName2(String value);

    public AttributeLabel getLabel();

    public void setLabel(AttributeLabel value);
}
