package com.velmetia.diagrams.filters;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.obf.transaction.EditingDomains;
import com.velmetia.emf.util.UmlLabAnnotations;

import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.transaction.RollbackException;

/**
 * Represents a configurable view filter for a UML diagram.
 */
public abstract class DiagramFilter {
	
	/** The key for storing the active state in an annotation. */
	static final String ACTIVE_KEY = "isActive"; //$NON-NLS-1$
	
	/** The unique ID of this filter. **/
	private final String id;
	
	/** The editor this filter operates on. */
	private DiagramEditor editor;
	
	/** Whether this filter is active. */
	private boolean active = false;
	
	/**
	 * Returns <code>true</code> if and only if this filter handles the given node.
	 * 
	 * @param node
	 *            the DiagramObject instance to check
	 * @return <code>true</code> if the specified node is handled by this filter
	 */
	protected abstract boolean filtersNode(DiagramObject node);
	
	/**
	 * Returns <code>true</code> if and only if this filter's visual settings should be applied to the given element.
	 * 
	 * @param element
	 *            the DiagramObject instance to check
	 * @return <code>true</code> if and only if this filter's visual settings should be applied to the given element
	 */
	protected abstract boolean filtersElement(DiagramObject element);
	
	/**
	 * Gets a VisualStyle with all visually relevant style modifications for this diagram filter.
	 *
	 * @return the visual overrides for this filter
	 */
	protected abstract VisualStyle getVisualOverrides();
	
	/**
	 * Gets the unique annotation source for storing active state and other data, e.g. model elements that are filtered.
	 *
	 * @return the annotation source
	 */
	protected abstract String getAnnotationSource();
	
	/**
	 * Gets the command id for the corresponding toggle command in the UI.
	 *
	 * @return the command id
	 */
	protected abstract String getCommandId();
	
	/**
	 * Creates a new DiagramFilter instance with the given ID.
	 * 
	 * @param theId
	 *            the ID to represent this filters unique ID
	 */
	public DiagramFilter(String theId) {
		// Both null and empty IDs are rejected, because the ID is the key in FilterManager.
		if ((theId == null) || (theId.length() == 0))
			throw new IllegalArgumentException("No id given for new Filter instance."); //$NON-NLS-1$
		this.id = theId;
	}
	
	/**
	 * Returns the editor this filter operates on.
	 * 
	 * @return the DiagramEditor instance
	 */
	protected final DiagramEditor getEditor() {
		return editor;
	}
	
	/**
	 * Returns the ID of this filter.
	 * 
	 * @return the ID of this filter
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * Returns <code>true</code> if this filter has been activated and not been deactivated again.
	 * 
	 * @return <code>true</code> if the filter is active, <code>false</code> otherwise (i.e. inactive)
	 */
	public boolean isActive() {
		return active;
	}
	
	/**
	 * Sets the active state.
	 * 
	 * @param active
	 *            The active state to set.
	 */
	private void setActive(boolean active) {
		this.active = active;
	}
	
	/**
	 * Automatically executed when this filter is about to be activated. Override and perform any undoable actions to be
	 * executed during activation of this filter.
	 * <p>
	 * This method is executed in a transaction.
	 * </p>
	 */
	protected void onActivate() {
	}
	
	/**
	 * Automatically executed when this filter is deactivated. Override and perform any necessary cleanup operations.
	 */
	protected void onDeactivate() {
	}
	
	/**
	 * Requests the activation of the filter performed by this instance.
	 * 
	 * @throws InterruptedException
	 *             if the transaction is interrupted
	 * @throws RollbackException
	 *             if the transaction is rolled back
	 */
	public final void activate() throws InterruptedException, RollbackException {
		// The annotation is written first and the in-memory flag is set last. The flag changes
		// only if storing and onActivate finish without throwing.
		EditingDomains.runInTransaction(new Runnable() {
			@Override
			public void run() {
				storeActiveState(true);
				onActivate();
				setActive(true);
			}
		}, "activate filter"); //$NON-NLS-1$
	}
	
	/**
	 * Requests the deactivation of the filter performed by this instance.
	 * 
	 * @throws InterruptedException
	 *             if the transaction is interrupted
	 * @throws RollbackException
	 *             if the transaction is rolled back
	 */
	public final void deactivate() throws InterruptedException, RollbackException {
		// Same order as activate: persist false, run cleanup, then clear the flag.
		EditingDomains.runInTransaction(new Runnable() {
			@Override
			public void run() {
				storeActiveState(false);
				onDeactivate();
				setActive(false);
			}
		}, "deactivate filter"); //$NON-NLS-1$
	}
	
	/**
	 * Checks if is visible for.
	 * 
	 * @param node
	 *            the node
	 * @return true, if the filter is enabled and the node is included
	 */
	public final boolean isVisibleFor(DiagramObject node) {
		// An inactive filter never applies, whatever filtersElement returns.
		if (isActive()) {
			if (filtersElement(node))
				return true;
		}
		return false;
	}
	
	/**
	 * Stores the activation state of this filter in an EAnnotation on the current diagram. The key for this annotation
	 * is {@link #ACTIVE_KEY}.
	 *
	 * @param active
	 *            the new active state
	 */
	final void storeActiveState(boolean active) {
		// Values are stored as the strings "true" or "false". This call passes true, while
		// loadActiveState passes false and handles a null result. Requires setEditor to have been
		// called.
		UmlLabAnnotations
			.getAnnotation(editor.getResolvedDiagram(), getAnnotationSource(), true)
			.getDetails()
			.put(ACTIVE_KEY, String.valueOf(active));
	}
	
	/**
	 * Loads the activation state of this filter in an EAnnotation on the current diagram. The key for this annotation
	 * is {@link #ACTIVE_KEY}.
	 *
	 * @return true, if the filter is or should be active, false otherwise
	 */
	protected final boolean loadActiveState() {
		// When the annotation exists, only a case-insensitive "true" means active. A missing key
		// therefore reads as inactive, not as the default.
		EAnnotation annotation = UmlLabAnnotations.getAnnotation(editor.getResolvedDiagram(), getAnnotationSource(), false);
		if (annotation != null)
			return "true".equalsIgnoreCase(annotation.getDetails().get(ACTIVE_KEY)); //$NON-NLS-1$
		Boolean defaultActive = getDefaultActive();
		// With neither an annotation nor a default, the filter is inactive.
		return (defaultActive != null) ? defaultActive : false;
	}
	
	/**
	 * Gets the default activation state for this filter (if not <code>null</code>).
	 *
	 * @return the default activation state
	 */
	protected Boolean getDefaultActive() {
		// Subclasses return a non-null value to set the state used before any state is persisted.
		return null;
	}
	
	/**
	 * Sets the editor this filter operates on.
	 * 
	 * @param editor
	 *            The editor to set.
	 */
	final void setEditor(DiagramEditor editor) {
		this.editor = editor;
	}
	
}
