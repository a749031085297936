package com.velmetia.obf.filters;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.emf.util.UmlLabAnnotations;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.editing.TransactionUtils;

import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.transaction.RollbackException;

/**
 * A named diagram filter whose active state is stored as an annotation on the diagram.
 * attachEditor must run before activation or any state read, since both go through getEditor.
 */
public abstract class  Filter {
	

	  /** The ID of the filter. */
	  private final String id;
	  
	  /** The currently attached editor. */
	  private DiagramEditor editor;
	  
	  /** The flag that marks the filter either active or inactive. */
	  private boolean active = false;
	  
	  /** The key for storing the active-state. */
	  static final String ACTIVE_KEY = "isActive";
	  
	  
	  
	  //================= ABSTRACT
	  
	  
	  /**
	   * Determines if this filter applies to the given diagram element (visual).
	   * @param element A non-null {@link DiagramObject}.
	   * @return <code>true</code> if the filter applies to the element.
	   */
	  protected abstract boolean isApplicable(DiagramObject element);
	  
	  /**
	   * handleActivate runs before the active flag is set, so code inside it must call this
	   * directly rather than isMatching.
	   */
	  protected abstract boolean matchesElement(DiagramObject visual);
	  
	  /**
	   * Creates a new {@link VisualStyle} to override the default representation of
	   * the intended visual elements. After this call returns, the returned style is not
	   * used anymore, therefore it is safe to cache the style. 
	   * @return The optional {@link VisualStyle} to apply as an override.
	   */
	  protected abstract VisualStyle getDiagramOverrides();

	  /**
	   * Determines the namespace to use to store the active-state of this filter.
	   * @return A namespace string.
	   */
	  protected abstract String getNamespace();
	  
	  /**
	   * Returns the ID of the command used for (de-)activating the filter.
	   * @return A non-null command ID of an existing command.
	   */
	  protected abstract String getCommandId();
	  
	  
	  //================= C'TOR
	  
	  
	  /**
	   * Creates a new Filter instance.
	   * @param id The ID of this filter.
	   */
	  public Filter(String id) {
	    // Null and empty IDs are rejected; the ID keys the filter in FilterManager.
	    if(id == null || id.length() == 0) {
	      throw new IllegalArgumentException("No id given for new Filter instance.");
	    }
	    this.id = id;
	  }
	  
	  
	  //================= Utilities
	  
	  
	  /**
	   * Returns the attached editor.
	   * @return The {@link DiagramEditor}.
	   */
	  protected final DiagramEditor getEditor() {
	    return editor;
	  }
	  
	  
	  //================= METHODS
	  
	  
	  /**
	   * The ID of this filter.
	   * @return The non-null ID.
	   */
	  public String getId() {
	    return id;
	  }
	  
	  /**
	   * Determines if this filter is currently active and applied on the diagram.
	   * @return <code>true</code> if the filter is currently applied.
	   */
	  public boolean isActive() {
	    return active;
	  }
	  
	  /**
	   * Sets the active state.
	   * @param active The new state.
	   */
	  private void setActive(boolean active) {
	    this.active = active;
	  }
	  
	  
	  /**
	   * Handles activation related operations.
	   */
	  protected void handleActivate() {
	    
	  }
	  
	  /**
	   * Returns the default state to use, if this is not set already.
	   * @return a {@link Boolean} instance or <code>null</code> if undefined.
	   */
	  protected Boolean getDefaultActiveState() {
	    return null;
	  }
	  
	  /**
	   * Handles deactivation related operations.
	   */
	  protected void handleDeactivate() {
	    
	  }

	  /**
	   * Performs all actions required to activate this filter and mark it as active.
	   * After this method returns successfully,
	   * a call to isActive() will return <code>true</code>.
	   * @throws InterruptedException Thrown when the model access was interrupted.
	   * @throws RollbackException Thrown when the model access was rolled back.
	   */
	  public final void activate() throws InterruptedException, RollbackException {
	    
	    // Perform the activation in a transaction
	    TransactionUtils.executeSyncRunnable(new Runnable() {
	      // The active flag is set last, so if storing or handleActivate throws, isActive keeps
	      // its old value.
	      @Override
	      public void run() {
	        
	        // Mark the filter as active
	        storeActiveState(true);
	        
	        // Perform the actual activation
	        handleActivate();
	        
	        // Update the state
	        setActive(true);
	      }
	    }, "activate filter");
	  }
	  
	  /**
	   * Performs all actions required to deactivate this filter and mark it as inactive.
	   * After this method returns successfully,
	   * a call to isActive() will return <code>false</code>.
	   * @throws InterruptedException Thrown when the model access was interrupted.
	   * @throws RollbackException Thrown when the model access was rolled back.
	   */
	  public final void deactivate() throws InterruptedException, RollbackException {

	    // Perform the deactivation in a transaction
	    TransactionUtils.executeSyncRunnable(new Runnable() {
	      // Same order as activation: the flag changes only after storing and handleDeactivate
	      // both succeed.
	      @Override
	      public void run() {
	    		
	          // Mark the filter as inactive
	          storeActiveState(false);
	    		
	        // Perform the actual deactivation
	        handleDeactivate();
	    		
	        // Update the state
	        setActive(false);
	      }
	    }, "deactivate filter");
	  }
	  
	  
	  /**
	   * Determines if a given visual should be the target of the filter.
	   * @param visual A non-null {@link DiagramObject}.
	   * @return <code>true</code> if the filter can be applied on the element.
	   */
	  public final boolean isMatching(DiagramObject visual) {
		// Inactive filters never match, whatever matchesElement would say.
		if (this.isActive()) {
			return this.matchesElement(visual);
		} else {
			return false;
		}
	  }
	  
	  /**
	   * Stores the active state of the filter in the diagram
	   * to be found by {@link #readStoredActive()}.
	   * @param active <code>true</code> if the filter is active, <code>false</code> if inactive.
	   */
	  final void storeActiveState(boolean active) {
	    // Stored as the text "true" or "false" under ACTIVE_KEY, which readStoredActive reads
	    // back.
	    final EAnnotation annotation = UmlLabAnnotations.getAnnotation(getEditor().getResolvedDiagram(), getNamespace(), true);
	    annotation.getDetails().put(ACTIVE_KEY, String.valueOf(active));
	  }
	  
	  /**
	   * Reads the stored active state from the diagram.
	   * Without a stored state the default state of the filter is used,
	   * and <code>false</code> if there is none.
	   * @return The stored <code>active</code> state.
	   */
	  protected final boolean readStoredActive() {
	    final EAnnotation annotation = UmlLabAnnotations.getAnnotation(getEditor().getResolvedDiagram(), getNamespace(), false);
	    
	    // Read the boolean value of the stored value
	    if(annotation != null) {
	      // Once the namespace annotation exists, the default is no longer consulted; a missing
	      // key or any text other than "true" in any case reads as inactive.
	      return "true".equalsIgnoreCase(annotation.getDetails().get(ACTIVE_KEY));
	    }
	    
	    // Fall back to the default state
	    final Boolean active = getDefaultActiveState();
	    // Without an annotation or default, the filter reads as inactive.
	    return active != null ? active.booleanValue() : false;
	  }
	  
	  /**
	   * Attaches the editor to this filter.
	   * @param editor The non-null {@link DiagramEditor}.
	   */
	  final void attachEditor(DiagramEditor editor) {
	    this.editor = editor;
	  }
	

}
