package com.velmetia.obf.filters;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.VisualStyle;

/**
 * Filter for hiding stereotype applications.
 */
public class StereotypeFilter extends Filter {
  
  /** The ID of the filter instances. */
  public static final String ID = "com.velmetia.diagrams.editor.filter.hideStereotypeApplications";
  
  
  //================= C'TOR
  
  
  /**
   * Creates a new StereotypeFilter instance.
   */
  public StereotypeFilter() {
    super(ID);
  }
  
  
  //================= Impl: Filter
  
  
  @Override
  protected boolean isApplicable(DiagramObject element) {
    // Never applicable and never matching, so it adds no style overrides; only its stored active
    // state matters.
    return false;
  }

  @Override
  protected boolean matchesElement(DiagramObject element) {
    return false;
  }
  
  @Override
  protected VisualStyle getDiagramOverrides() {
    return null;
  }
  
  /**
   * A separate namespace keeps this filter's stored state apart from other filters.
   */
  @Override
  protected String getNamespace() {
    // We need a filter specific namespace for the annotations
    return "http://ns.ixveza.de/umllab/visual-filters/stereotypeapplications";
  }
  
  @Override
  protected String getCommandId() {
    return ID;
  }
}
