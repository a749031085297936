/*
 * Mutable holder of a label and a description, both null until set, used as the entries of
 * Document2's section list.
 */
package com.velmetia.obf.model;

public final class Section {

  private String label;
  private String description;

  public String getDescription() {
    return description;
  }

  public String getLabel() {
    return label;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setLabel(String label) {
    this.label = label;
  }

}
