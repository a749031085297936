package com.velmetia.obf.filters;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.logging.UmlLabLogger;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.commands.State;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;

/**
 * Holds the filters of one editor by ID. Insertion order is kept, so in filterDiagram a later
 * filter overrides an earlier one on the same feature.
 */
public class FilterManager {
  
  /** The features to copy from one style to another */
  private static final EStructuralFeature[] FEATURES = {
    DiagramsPackage.Classifiers.VISUAL_PROPERTIES_BOLD,
    DiagramsPackage.Classifiers.VISUAL_PROPERTIES_COLLAPSED,
    DiagramsPackage.Classifiers.VISUAL_PROPERTIES_FONT_FACE,
    DiagramsPackage.Classifiers.VISUAL_PROPERTIES_FONT_SIZE,
    DiagramsPackage.Classifiers.VISUAL_PROPERTIES_ITALIC,
    DiagramsPackage.Classifiers.VISUAL_PROPERTIES_LINE_STYLE,
    DiagramsPackage.Classifiers.VISUAL_PROPERTIES_COLOR,
    DiagramsPackage.Classifiers.VISUAL_PROPERTIES_LINE_WIDTH,
    DiagramsPackage.Classifiers.VISUAL_PROPERTIES_VISIBLE,
    DiagramsPackage.Classifiers.VISUAL_PROPERTIES_BACKGROUND_COLOR,
    DiagramsPackage.Classifiers.VISUAL_PROPERTIES_LINE_COLOR,
    DiagramsPackage.Classifiers.VISUAL_PROPERTIES_GRADIENT_TO_COLOR };
  
  /** The collection of known filters. */
  private final Map<String, Filter> filters;
  
  /** The editor of this manager. */
  protected final DiagramEditor editor;
  
  
  /** Reacts to part events. */
  private final IPartListener2 partListener;
  
  
  
  //================= C'TOR
  
  
  /**
   * Creates a new  manager instance.
   * @param editor A non-null {@link DiagramEditor} instance.
   */
  public FilterManager(DiagramEditor editor) {
    // Every filter added later is attached to this editor, so it must exist.
    if(editor == null) {
      throw new IllegalArgumentException("Need an Editor instance");
    }
    this.editor = editor;
    
    // Create the collection of filters
    this.filters = new LinkedHashMap<>();
     
    // Register for part events
    this.partListener = new PartActivationListener();
    // Removed again in partClosed once this editor's part closes.
    this.editor.getSite().getPage().addPartListener(partListener);
   }
  
  
  
  //================= METHODS
  
  

  /**
   * Updates the command states of the filters.
   */
  private void refreshCommandStates() {
    // Update the command states
    ICommandService svc = PlatformUI.getWorkbench().getService(ICommandService.class);
    // Command states are workbench-wide, so each filter's toggle state is synced with its own
    // isActive value.
    for(Filter f: filters.values()) {
      // The command service hands back an undefined command for unknown IDs, and such a command
      // has no toggle state.
      org.eclipse.core.commands.Command command = svc.getCommand(f.getCommandId());
      
      // Read the toggle state
      State state = command.getState("org.eclipse.ui.commands.toggleState");
      
      // Set the state
      if(state != null) {
        // The value is compared as text, so a Boolean or a string state both work; setValue only
        // runs on a real difference.
        if(f.isActive() != Boolean.parseBoolean(state.getValue().toString())) {
          state.setValue(Boolean.valueOf(f.isActive()));
        }
      }
    }
  }
  
  /**
   * Adds a filter to the manager.
   * @param filter A non-null {@link Filter} instance.
   */
  public void addFilter(Filter filter) {
    
    // Let the filter know which editor it is attached to
    filter.attachEditor(editor);
    // An existing filter with the same ID is replaced but keeps its place in the iteration order.
    filters.put(filter.getId(), filter);
  }
  

  /**
   * Applies the filters on the style of a diagram element.
   * @param element The non-null {@link DiagramObject}.
   * @param baseStyle The optional base {@link VisualStyle}.
   * @return A or the non-null filtered {@link VisualStyle}.
   */
  public VisualStyle filterDiagram(DiagramObject element, VisualStyle baseStyle) {
    // Always returns a fresh style; baseStyle itself is never modified. With no base and no
    // matching filter the result has no features set.
    VisualStyle style = DiagramsFactory.eINSTANCE.createVisualStyle();
    
    // Copy values from the base first
    if(baseStyle != null) {
      copyFeatures(style, baseStyle);
    }

    // Apply all filters
    for(Filter f: filters.values()) {
      // Ignore filters which are not active or not applying to the diagram
      if(!f.isActive() || !f.isApplicable(element)) {
        // isMatching also returns false for inactive filters, so only active, applicable and
        // matching filters contribute.
        continue;
      }
      // Ignore non-matching diagram elements
      if(!f.isMatching(element)) {
        continue;
      }
      
      // Collect the overrides
      VisualStyle overrides = f.getDiagramOverrides();
      if(overrides != null) {
        copyFeatures(style, overrides);
      }
    }
    return style;
  }
  
  /**
   * Copies features from styles to styles.
   * @param target The target style.
   * @param source The source style.
   */
  private void copyFeatures(VisualStyle target, VisualStyle source) {
    // Only the features in FEATURES are copied; any other feature of the source is left out of the
    // result.
    for(EStructuralFeature f: FEATURES) {
      if(source.eIsSet(f)) {
        // Unset source features leave the target untouched, so an override never clears a value
        // from the base or an earlier filter.
        target.eSet(f, source.eGet(f));
      }
    }
  }
  
  /**
   * Reads the stored active state value from a filter.
   * @param filter A non-null {@link Filter}.
   * @return <code>true</code> if the filter is stored as active.
   */
  private boolean readActive(Filter filter) {
    return filter.readStoredActive();
  }
  
  /**
   * Activates a filter.
   * @param filterId The ID of a filter.
   * @return <code>true</code> if the filter has been activated.
   */
  public boolean activateFilter(String filterId) {
    // Find the filter
    Filter filter = filters.get(filterId);
    if(filter == null) {
      // The new RuntimeException gives the log entry the calling stack trace.
      UmlLabLogger.getInstance().logWarning("Failed to activate diagram view filter: No filter is installed for ID \"%s\".", new RuntimeException(), filterId);
      return false;
    }
    
    // Try to activate it
    return tryActivate(filter);
  }
  
  /**
   * Determines the stored active state of a filter.
   * @param filterId The ID of the filter.
   * @return <code>true</code> if the filter is stored as active.
   */
  public boolean isFilterActive(String filterId) {
    // Find the filter
    Filter filter = filters.get(filterId);
    // Unknown IDs read as inactive. The stored state in the diagram is read, not the in-memory
    // flag.
    return filter != null ? isStoredActive(filter) : false;
  }
  
  /**
   * Determines if a filter is stored in the diagram as active.
   * @param filter The non-null {@link Filter} instance.
   * @return <code>true</code> if the state of the filter has been stored as active.
   */
  public boolean isStoredActive(Filter filter) {
    return filter.readStoredActive();
  }
  
  /**
   * Tries to activate the given filter.
   * @param filter A non-null {@link Filter} instance.
   * @return <code>false</code> if an error occured.
   */
  private boolean tryActivate(Filter filter) {
    // Runs even for an already active filter, rewriting the stored state and calling
    // handleActivate again.
    try {
      // Try to activate it
      filter.activate();
      return true;
    } catch(Exception ex) {
      UmlLabLogger.getInstance().log("Failed to activate filter \"%s\".", ex, filter.getId());
      return false;
    }
  }
  
  /**
   * Deactivates a filter.
   * @param filterId The ID of a filter.
   * @return <code>true</code> if the filter has been deactivated.
   */
  public boolean deactivateFilter(String filterId) {
    // Find the filter
    Filter filter = filters.get(filterId);
    if(filter == null) {
      UmlLabLogger.getInstance().logWarning("Failed to deactivate diagram view filter: No filter is installed for ID \"%s\".", new RuntimeException(), filterId);
      return false;
    }
    
    // Try to deactivate it
    return tryDeactivate(filter);
  }
  
  /**
   * Tries to deactivate the given filter.
   * @param filter A non-null {@link Filter} instance.
   * @return <code>false</code> if an error occured.
   */
  private boolean tryDeactivate(Filter filter) {
    // An inactive filter is not touched, so neither its stored state nor handleDeactivate runs.
    if(!filter.isActive()) {
      return true;
    }
    try {
      // Try to deactivate it
      filter.deactivate();
      return true;      
    } catch(Exception ex) {
      UmlLabLogger.getInstance().log("An error occurred while deactivating the filter \"%s\".", ex, filter.getId());
      return false;
    }
  }
  
  
  //================= Impl: Object
  
  
  @Override
  public String toString() {
    // Lists filter IDs under ACTIVE and INACTIVE, each in insertion order.
    StringBuilder builder = new StringBuilder();
    builder.append("\n");
    builder.append("ACTIVE:");
    for(Filter f: filters.values()) {
      if(f.isActive()) {
        builder.append("\n");
        builder.append("  ");
        builder.append(f.getId());
      }
    }
    
    builder.append("\n");
    builder.append("INACTIVE:");
    for(Filter f: filters.values()) {
      if(!f.isActive()) {
        builder.append("\n");
        builder.append("  ");
        builder.append(f.getId());
      }
    }
    
    return builder.toString();
  }
  
  
  /**
   * Reloads the active states of the filters from the model and activates/deactivates them.
   */
  public void applyFilters() {
    // The stored state decides per filter. refreshCommandStates runs after each filter, not once
    // at the end.
    for(Filter f: filters.values()) {
      // Apply the active state
      if(readActive(f)) {
        tryActivate(f);
      } else {
        tryDeactivate(f);
      }
      
      // And refresh the states
      refreshCommandStates();
    }
  }
  
  
  /**
   * Listener for part activation events.
   */
  private class PartActivationListener implements IPartListener2 {
    
    /** The last known reference. */
    private IWorkbenchPartReference lastReference;
    
    
    /**
     * Creates a new PartActivationListener instance.
     */
    public PartActivationListener() {
    }
    
    /**
     * The reference is cached once found; until then every call rescans all windows and pages and
     * may return null.
     */
    private IWorkbenchPartReference getReference() {
      if(lastReference != null) {
        return lastReference;
      }
      
      // Find the reference to the remembered part
      IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
      for(IWorkbenchWindow w: windows) {
        for(IWorkbenchPage p: w.getPages()) {
          IWorkbenchPartReference ref = p.getReference(editor);
          if(ref != null) {
            lastReference = ref;
            break;
          }
        }
      }
      return lastReference;
    }
    
    
    @Override
    public void partVisible(IWorkbenchPartReference ref) {
    }
    
    @Override
    public void partOpened(IWorkbenchPartReference ref) {
    }
    
    @Override
    public void partInputChanged(IWorkbenchPartReference ref) {
    }
    
    @Override
    public void partHidden(IWorkbenchPartReference ref) {
    }
    
    @Override
    public void partDeactivated(IWorkbenchPartReference ref) {
    }
    
    @Override
    public void partClosed(IWorkbenchPartReference ref) {
      // Only the closing of this editor's own part removes the listener.
      if(ref.equals(getReference())) {
        
    	// Stop listening as the host is destroyed
        if(editor != null) {
          editor.getSite().getPage().removePartListener(this);          
        }
      }
    }
    
    @Override
    public void partBroughtToTop(IWorkbenchPartReference ref) {
    }
    
    @Override
    public void partActivated(IWorkbenchPartReference ref) {
      // Another editor may have changed the shared command states, so they are resynced whenever
      // this editor becomes active.
      if(ref.equals(getReference())) {
        // Update the filter-command-states
        refreshCommandStates();
      }
    }
  }
  
  
  
  
}
