package com.velmetia.diagrams.filters;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.logging.UmlLabLogger;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.State;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;

/**
 * A controller for diagram filters.
 * <p>
 * Manages a list of filters for a visual diagram and applies and removes their effect.
 * </p>
 */
public class FilterManager {
	
	/** The style features covered by filters. */
	private static final EStructuralFeature[] FILTER_FEATURES = new EStructuralFeature[] {
			DiagramsPackage.Literals.DIAGRAM_STYLE__FIRST_FEATURE,
			DiagramsPackage.Literals.DIAGRAM_STYLE__SECOND_FEATURE,
			DiagramsPackage.Literals.DIAGRAM_STYLE__THIRD_FEATURE,
			DiagramsPackage.Literals.DIAGRAM_STYLE__FOURTH_FEATURE,
			DiagramsPackage.Literals.DIAGRAM_STYLE__FIFTH_FEATURE,
			DiagramsPackage.Literals.DIAGRAM_STYLE__SIXTH_FEATURE,
			DiagramsPackage.Literals.DIAGRAM_STYLE__NINTH_FEATURE, DiagramsPackage.Literals.DIAGRAM_STYLE__SEVENTH_FEATURE, DiagramsPackage.Literals.DIAGRAM_STYLE__EIGHTH_FEATURE, DiagramsPackage.Literals.DIAGRAM_STYLE__TENTH_FEATURE, DiagramsPackage.Literals.DIAGRAM_STYLE__ELEVENTH_FEATURE,
			DiagramsPackage.Literals.DIAGRAM_STYLE__SEVENTEENTH_FEATURE };
	
	/** The list of managed filters. */
	private final Map<String, DiagramFilter> filters;
	
	/** The editor this controller belongs to. */
	protected final DiagramEditor editor;
	
	/** A listener for editor activations and deactivations. */
	private final IPartListener2 partListener;
	
	/** The part listener implementation. */
	private class EditorPartListener implements IPartListener2 {
		/** The found IWorkbenchPartReference representing <code>editor</code> for this listener. */
		private IWorkbenchPartReference	lastEditorReference;
		
		/**
		 * Searches and returns the workbench reference for the bound editor. If no reference instance could be
		 * retrieved, <code>null</code> is returned.
		 *
		 * @return
		 *     the reference for {@link #editor}
		 */
		private IWorkbenchPartReference findEditorReference() {
			// The first reference found is cached; until one is found, every call searches all
			// windows and pages again.
			if (lastEditorReference != null) return lastEditorReference;
			
			for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows())
				for (IWorkbenchPage page : window.getPages()) {
					IWorkbenchPartReference ref = page.getReference(editor);
					if (ref != null) {
						lastEditorReference = ref;
						break;
					}
				}
			return lastEditorReference;
		}
		
		/** {@inheritDoc} */
		public void partActivated(IWorkbenchPartReference partRef) {
			// Filter toggle commands are shared across the workbench, so their toggle state is
			// resynchronized whenever this editor becomes active.
			if (partRef.equals(findEditorReference())) {
				refreshToggleStates();
			}
		}
		
		/** {@inheritDoc} */
		public void partBroughtToTop(IWorkbenchPartReference partRef) {
		}
		
		/** {@inheritDoc} */
		public void partClosed(IWorkbenchPartReference partRef) {
			// Only the closing of this manager's own editor detaches the listener.
			if (partRef.equals(findEditorReference()))
				if (editor != null)
					editor.getSite().getPage().removePartListener(this);
		}
		
		/** {@inheritDoc} */
		public void partDeactivated(IWorkbenchPartReference partRef) {
		}
		
		/** {@inheritDoc} */
		public void partOpened(IWorkbenchPartReference partRef) {
		}
		
		/** {@inheritDoc} */
		public void partHidden(IWorkbenchPartReference partRef) {
		}
		
		/** {@inheritDoc} */
		public void partVisible(IWorkbenchPartReference partRef) {
		}
		
		/** {@inheritDoc} */
		public void partInputChanged(IWorkbenchPartReference partRef) {
		}
	}
	
	/**
	 * Updates the toggle states of registered filter toggle commands according to whether the filters are enabled or
	 * not.
	 */
	private void refreshToggleStates() {
		// Filters without a toggle state are skipped. The state is written only when it differs
		// from the filter's in-memory flag.
		ICommandService commandService = (ICommandService)PlatformUI.getWorkbench().getService(ICommandService.class);
		for (DiagramFilter filter : filters.values()) {
			Command command = commandService.getCommand(filter.getCommandId());
			
			// set toggle state according to filter state, if command is a toggle command
			State state = command.getState("org.eclipse.ui.commands.toggleState"); //$NON-NLS-1$
			if (state == null)
				continue;
			if (filter.isActive() != (Boolean.parseBoolean(state.getValue().toString())))
				state.setValue(filter.isActive());
		}
	}
	
	/**
	 * Creates a new FilterManager instance for the given editor.
	 * 
	 * @param editor
	 *            the DiagramEditor instance this controller operates on
	 */
	public FilterManager(DiagramEditor editor) {
		if (editor == null)
			throw new IllegalArgumentException("Need an Editor instance"); //$NON-NLS-1$
		this.editor = editor;
		this.filters = new LinkedHashMap<>();
		this.partListener = new EditorPartListener();
		// The listener is registered on the editor's page here and removed only when that editor
		// is closed.
		this.editor.getSite().getPage().addPartListener(partListener);
	}
	
	/**
	 * Adds the specified filter to this controller, replacing any filter with the same ID.
	 * 
	 * @param filter
	 *            the DiagramFilter instance to add
	 */
	public void addFilter(DiagramFilter filter) {
		// The editor must be set before the filter reads or writes its state. Re-putting an
		// existing ID replaces the filter but keeps its original position in the LinkedHashMap.
		filter.setEditor(editor);
		filters.put(filter.getId(), filter);
	}
	
	/**
	 * Computes the style for the given diagram element by applying all active filters that handle the element on top
	 * of a copy of the given original style. Neither argument is modified.
	 * 
	 * @param modelElement
	 *            the diagram element to compute the style for
	 * @param originalStyle
	 *            the original VisualStyle instance for the given model element. May be <code>null</code>.
	 * @return a new VisualStyle instance containing the original style with the filter overrides applied
	 */
	public VisualStyle computeView(DiagramObject modelElement, VisualStyle originalStyle) {
		// The result is always a fresh style, so neither the original nor a filter's override
		// style is changed.
		VisualStyle style = DiagramsFactory.eINSTANCE.createVisualStyle();
		if (originalStyle != null)
			copyFeatures(style, originalStyle);
		
		// apply all active filters successively on top of the original style
		for (DiagramFilter filter : filters.values())
			if (filter.isActive())
				if (filter.filtersNode(modelElement) && filter.isVisibleFor(modelElement)) {
					// apply filter instance
					VisualStyle filterStyle = filter.getVisualOverrides();
					// Filters are applied in registration order and only set features are copied.
					// If filters A and B both set the same feature, B's value wins.
					if (filterStyle != null)
						copyFeatures(style, filterStyle);
				}
		return style;
	}
	
	/**
	 * Only the features in FILTER_FEATURES are carried over; any other style feature keeps its
	 * default in the new style.
	 */
	private void copyFeatures(VisualStyle target, VisualStyle source) {
		for (EStructuralFeature feature : FILTER_FEATURES)
			if (source.eIsSet(feature))
				target.eSet(feature, source.eGet(feature));
	}
	
	/**
	 * Checks if the given filter should be used for the diagram opened in this editor.
	 * <p>
	 * This method retrieves and returns the value of the <code>isActive</code> entry in the EAnnotation stored in the
	 * opened diagram, or the filter's default state if there is no such annotation. The source of this annotation is
	 * {@link DiagramFilter#getAnnotationSource()}.
	 * </p>
	 * 
	 * @param filter
	 *            the DiagramFilter instance to be checked for activation state
	 * @return <code>true</code> if the filter is enabled, <code>false</code> otherwise.
	 */
	private boolean isFilterEnabled(DiagramFilter filter) {
		// Reads the state persisted in the diagram, not the in-memory flag that isActive() on the
		// filter returns.
		return filter.loadActiveState();
	}
	
	/**
	 * Activates the filter with the given ID.
	 *
	 * @param filterId
	 *            the id of the filter to activate
	 * @return <code>true</code> if the filter with the given ID was successfully activated,
	 *         <code>false</code> otherwise
	 */
	public boolean activateFilter(String filterId) {
		DiagramFilter filter = filters.get(filterId);
		if (filter == null) {
			// A fresh exception is passed only so the log records the caller's stack trace.
			UmlLabLogger.getInstance().logWarning("Failed to activate diagram view filter: No filter is installed for ID \"%s\".", //$NON-NLS-1$
					new RuntimeException(), new Object[] { filterId });
			return false;
		}
		return activate(filter);
	}
	
	/**
	 * Checks if the filter is enabled.
	 *
	 * @param filterId
	 *            the id of the filter
	 * @return true, if is filter active
	 */
	public boolean isFilterActive(String filterId) {
		// Reads the persisted state; an unknown ID counts as inactive.
		DiagramFilter filter = filters.get(filterId);
		return filter != null ? isActive(filter) : false;
	}
	
	public boolean isActive(DiagramFilter filter) {
		return filter.loadActiveState();
	}
	
	/**
	 * Runs activation even when the filter is already active. Any failure is logged and reported
	 * as false instead of being thrown.
	 */
	private boolean activate(DiagramFilter filter) {
		try {
			filter.activate();
			return true;
		} catch (Exception ex) {
			UmlLabLogger.getInstance().log("Failed to activate filter \"%s\".", ex, new Object[] { filter.getId() }); //$NON-NLS-1$
			return false;
		}
	}
	
	/**
	 * Deactivates the filter with the given ID.
	 *
	 * @param filterId
	 *            the id of the filter to deactivate
	 * @return <code>true</code> if the filter with the given ID is inactive or was successfully deactivated,
	 *         <code>false</code> otherwise
	 */
	public boolean deactivateFilter(String filterId) {
		DiagramFilter filter = filters.get(filterId);
		if (filter == null) {
			UmlLabLogger.getInstance()
				.logWarning("Failed to deactivate diagram view filter: No filter is installed for ID \"%s\".", new RuntimeException(), new Object[] { filterId }); //$NON-NLS-1$
			return false;
		}
		return deactivate(filter);
	}
	
	private boolean deactivate(DiagramFilter filter) {
		// A filter that was never activated in memory is not deactivated, so no "false" state is
		// written for it.
		if (!filter.isActive())
			return true;
		
		try {
			filter.deactivate();
			return true;
		} catch (Exception ex) {
			UmlLabLogger.getInstance().log("An error occurred while deactivating the filter \"%s\".", ex, new Object[] { filter.getId() }); //$NON-NLS-1$
			return false;
		}
	}
	
	@Override
	public String toString() {
		// Lists IDs by in-memory flag, active ones first, each group in registration order.
		StringBuilder builder = new StringBuilder();
		builder.append("\n"); //$NON-NLS-1$
		builder.append("ACTIVE:"); //$NON-NLS-1$
		
		for (DiagramFilter filter : filters.values())
			if (filter.isActive()) {
				builder.append("\n"); //$NON-NLS-1$
				builder.append("  "); //$NON-NLS-1$
				builder.append(filter.getId());
			}
		builder.append("\n"); //$NON-NLS-1$
		builder.append("INACTIVE:"); //$NON-NLS-1$
		for (DiagramFilter filter : filters.values())
			if (!filter.isActive()) {
				builder.append("\n"); //$NON-NLS-1$
				builder.append("  "); //$NON-NLS-1$
				builder.append(filter.getId());
			}
		return builder.toString();
	}
	
	/**
	 * Activates or deactivates all filters registered for this view filter controller based on their respective status.
	 */
	public void applyAll() {
		// The persisted state decides whether each filter is activated or deactivated.
		for (DiagramFilter filter : filters.values()) {
			if (isFilterEnabled(filter))
				activate(filter);
			else
				deactivate(filter);
			
			refreshToggleStates();
		}
	}
}
