/*
 * Holds a title, a label and a mutable list of Section entries; getSections returns the live list,
 * so callers add and remove sections through it.
 */
package com.velmetia.obf.model;

import java.util.ArrayList;
import java.util.List;

public final class Document2 {

  private String title;
  private String label;
  private final List<Section> sections = new ArrayList<>();

  public String getTitle() {
    return title;
  }

  public String getLabel() {
    return label;
  }

  public List<Section> getSections() {
    return sections;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setLabel(String label) {
    this.label = label;
  }

}
