package com.velmetia.obf.filters;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Filter-Implementation for toggling comment icons.
 */
public class CommentIconsFilter extends Filter {
  
  /** The ID of this Filter. */
  public static final String ID = "com.velmetia.diagrams.editor.filter.comments";
  
  
  //================= C'TOR
  
  
  /**  Creates a new CommentIconsFilter instance. */
  public CommentIconsFilter() {
    // The ID doubles as the command ID returned by getCommandId.
    super(ID);
  }
  
  
  //================= Impl: Filter
  
  
  @Override
  protected Boolean getDefaultActiveState() {
    // Read the stored active state
    IPreferenceStore store = DiagramsEditorPlugin.getDefault().getPreferenceStore();
    // The preference holds whether comment icons are shown, so the filter counts as active when it
    // is false. Without the key, the inherited default applies.
    if(store.contains("com.velmetia.diagrams.editor.showCommentIcons")) {
      
      // We have an active state, return the inverted stored value
      return !store.getBoolean("com.velmetia.diagrams.editor.showCommentIcons");
    }
    
    // Fall back to the default
    return super.getDefaultActiveState();
  }
  
  /**
   * Never applicable, so filterDiagram never takes overrides from this filter; only its stored
   * active state has an effect.
   */
  @Override
  protected boolean isApplicable(DiagramObject element) {
    // Nothing needs to be overridden for comments
    return false;
  }
  
  @Override
  protected boolean matchesElement(DiagramObject element) {
    // Nothing needs to be overridden for comments
    return false;
  }
  
  @Override
  protected VisualStyle getDiagramOverrides() {
    // Nothing needs to be overridden for comments
    return null;
  }
  
  /**
   * Each filter needs its own namespace, since its annotation on the diagram holds its active
   * state.
   */
  @Override
  protected String getNamespace() {
    // We need a filter specific namespace for the annotations
    return "http://ns.ixveza.de/umllab/visual-filters/commenticons";
  }
  
  @Override
  protected String getCommandId() {
    return ID;
  }
}
