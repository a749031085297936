package com.velmetia.comments;

import com.velmetia.diagrams.editparts.ShadowedEditPart;

import com.velmetia.diagrams.ChildKind;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.obf.editparts.CompartmentEntry;
import com.velmetia.diagram.ui.AbstractFigureStyler;
import com.velmetia.diagram.editpolicies.ToggleExpandCollapseEditPolicy;
import com.velmetia.obf.figures.BarFigure;
import com.velmetia.obf.figures.AbstractNodeFigure;
import com.velmetia.obf.figures.ExpandablePanel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.FigureListener;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Color;

/**
 * Abstract compartment node whose content figure holds one panel per ChildKind, plus separator
 * bars between the panels that are not empty.
 */
public abstract class CompartmentEditPart extends ShadowedEditPart {
	protected static final Color compartmentSeparatorColor = DiagramsEditorPlugin.getDefault().getColorRegistry().get("colorCompartmentSeperator");
	/**
	 * Created lazily by getChildEditParts. Its insertion order is the order in which compartments
	 * are iterated. deactivate disposes the entries and sets it back to null, so the next access
	 * rebuilds it.
	 */
	private Map<ChildKind, CompartmentEntry> childEditParts;
	private AbstractNodeFigure compartmentFigure;
	protected BarFigure separatorFigure;
	/**
	 * Returns the label used as name.
	 *
	 * @return the name label
	 */
	@Override
	public Label getNameLabel() {
		return ((AbstractNodeFigure) getContentFigure()).getLabel();
	}
	@Override
	protected void addChildVisual(EditPart childEditPart, int index) {
		IFigure child = ((GraphicalEditPart) childEditPart).getFigure();
		IFigure childContainer = this.getChildContainer(childEditPart);
		// draw2d does not accept an index beyond the current child count, so such an index appends
		// the figure instead.
		if ((index) > childContainer.getChildren().size()) {
			childContainer.add(child);
		} else {
			childContainer.add(child, index);
		}
		// Compartments and separators are rebuilt before the visual refresh, so the separators
		// match the new child set.
		refreshCompartments();
		refreshVisuals();
	}
	@Override
	protected void removeChildVisual(EditPart childEditPart) {
		IFigure child = ((GraphicalEditPart) childEditPart).getFigure();
		getChildContainer(childEditPart).remove(child);
		refreshCompartments();
		refreshVisuals();
	}
	/**
	 * This method restores the layout state of the compartment and inserts any
	 * compartment separator that is needed between compartments. It must be called
	 * when children of this edit part are added or removed.
	 */
	protected void refreshCompartments() {
		removeStaleChildFigures();
		refreshCompartmentLayout();
	}
	/**
	 * Remove all child panels and existing separators from this element. The
	 * separators will be added again by the layout handling that follows.
	 */
	protected void removeStaleChildFigures() {
		IFigure contentFigure = getContentFigure();
		List children = contentFigure.getChildren();
		Iterator compartments = getChildEditParts().values().iterator();
		while (compartments.hasNext()) {
			CompartmentEntry entry = (CompartmentEntry) compartments.next();
			if (children.contains(entry.getPanel())) {
				contentFigure.remove(entry.getPanel());
			}
		}
		// remove old separators
		children = contentFigure.getChildren();
		Iterator remover = new ArrayList(children).iterator();
		while (remover.hasNext()) {
			Object figure = remover.next();
			if (figure instanceof BarFigure) {
				contentFigure.remove((IFigure) figure);
			}
		}
	}
	/**
	 * Restores the layout for the compartment.
	 */
	private void refreshCompartmentLayout() {
		// The heading separator is updated before setExpanded restores the collapsed state.
		refreshSeparator();
		setExpanded(false);
	}
	/**
	 * Expand or collapses this compartment, depending if it has been collapsed.
	 * 
	 * @param collapsed collapse the compartment
	 */
	protected abstract void setExpanded(boolean collapsed);
	/**
	 * Adds a compartment entry to the content figure. Optionally insert a
	 * compartment separator before the new entry if the separator argument is
	 * <code>true</code>. Note that the separator may not be inserted if no child
	 * model element exists for the specified child kind
	 * 
	 * @param entry        the compartment entry to add
	 * @param insertBefore <code>true</code> to insert a separator be for the
	 *                     compartment entry
	 * @return <code>true</code> if the entry has been added, otherwise the
	 *         <code>insertBefore</code> argument
	 */
	protected boolean addCompartmentEntry(CompartmentEntry entry, boolean insertBefore) {
		// An entry whose kind has no filtered child models adds nothing, not even its separator.
		// Callers pass each result on as the next insertBefore. For example, entries A (empty), B
		// and C called in turn starting with false: A returns false, B is added without a bar, and
		// C gets a bar before it.
		if (!getFilteredChildModels(entry.getKind()).isEmpty()) {
			if (insertBefore) {
				getContentFigure().add(new BarFigure(1, compartmentSeparatorColor));
			}
			getContentFigure().add(entry.getPanel());
			return true;
		}
		return insertBefore;
	}
	@Override
	protected IFigure createNodeFigure() {
		AbstractNodeFigure f = getCompartmentFigure();
		FigureRefresher refresher = createFigureRefresher(f);
		f.addFigureListener(refresher);
		refresher.initialize();
		return f;
	}
	@Override
	public void deactivate() {
		// The map exists only after the first getChildEditParts call, so there may be nothing to
		// dispose.
		if (childEditParts != null) {
			Iterator entries = childEditParts.values().iterator();
			while (entries.hasNext()) {
				CompartmentEntry entry = (CompartmentEntry) entries.next();
				entry.dispose();
			}
			childEditParts.clear();
			childEditParts = null;
		}
		super.deactivate();
	}
	/**
	 * Refresh the reflectives of all child edit parts of this compartment.
	 */
	public void refreshChildEditParts() {
		Iterator editParts = getChildEditParts().values().iterator();
		while (editParts.hasNext()) {
			CompartmentEntry entry = (CompartmentEntry) editParts.next();
			entry.refresh();
		}
	}
	public Map<ChildKind, CompartmentEntry> getChildEditParts() {
		// The map is assigned before createChildEditParts runs. That way a subclass that calls
		// getChildEditParts while filling it gets this map instead of starting another creation.
		if (childEditParts == null) {
			childEditParts = new LinkedHashMap<ChildKind, CompartmentEntry>();
			createChildEditParts();
		}
		return childEditParts;
	}
	/**
	 * Creates the child edit parts that this edit part manages.
	 */
	protected abstract void createChildEditParts();
	public CompartmentEntry getChildEditPart(ExpandablePanel panel) {
		Iterator entries = getChildEditParts().values().iterator();
		while (entries.hasNext()) {
			CompartmentEntry entry = (CompartmentEntry) entries.next();
			if (entry.getPanel() == panel) {
				return entry;
			}
		}
		return null;
	}
	/**
	 * Get the horizontal separator that marks the boundary between editable
	 * elements and compartment decorations.
	 * 
	 * @return the horizontal separator figure
	 */
	public BarFigure getSeparator() {
		// A single instance is kept so that the contains and remove checks in refreshSeparator
		// find the figure they added.
		if (separatorFigure == null) {
			separatorFigure = new BarFigure(2, compartmentSeparatorColor);
		}
		return separatorFigure;
	}
	/**
	 * Ensures that only one horizontal separator is available and inserted in the
	 * compartment heading with the location index 1.
	 */
	public void refreshSeparator() {
		List children = getCompartmentFigure().getChildren();
		boolean hasContent = hasContent();
		if (hasContent) {
			if (!children.contains(getSeparator())) {
				// Index 1 places the separator directly after the first child. The compartment
				// figure must already have at least one child.
				getCompartmentFigure().add(getSeparator(), 1);
			}
		} else if (!hasContent) {
			if (children.contains(getSeparator())) {
				getCompartmentFigure().remove(getSeparator());
			}
		}
	}
	protected boolean hasContent() {
		// A truncated figure counts as having content even when every panel is empty. The loop
		// stops at the first kind that has items.
		boolean hasContent = getCompartmentFigure().isTruncated();
		if (!hasContent) {
			Iterator iterator = getChildEditParts().values().iterator();
			while (iterator.hasNext() && !hasContent) {
				CompartmentEntry entry = (CompartmentEntry ) iterator.next();
				ChildKind kind = entry.getKind();
				hasContent |= hasChildContent(kind);
			}
		}
		return hasContent;
	}
	protected boolean hasChildContent(ChildKind kind) {
		// A kind without an entry counts as content and returns true.
		CompartmentEntry entry = (CompartmentEntry) getChildEditParts().get(kind);
		if (entry != null) {
			return !entry.getPanel().getItemsPane().getChildren().isEmpty();
		}
		return true;
	}
	/**
	 * Refresh all visual properties of children and this compartment.
	 */
	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();
		refreshChildEditParts();
	}
	/**
	 * Gets the <code>CompartmentFigure</code>
	 */
	private final AbstractNodeFigure getCompartmentFigure() {
		if (compartmentFigure == null) {
			compartmentFigure = createCompartmentFigure();
			// draw2d fires figureMoved on bounds changes, so the separator is re-evaluated
			// whenever layout may have changed truncation.
			compartmentFigure.addFigureListener(new FigureListener() {
				@Override
				public void figureMoved(IFigure source) {
					refreshSeparator();
				}
			});
		}
		return compartmentFigure;
	}
	/**
	 * Creates the <code>AbstractNodeFigure</code>
	 * 
	 * @return the newly created figure
	 */
	protected abstract AbstractNodeFigure createCompartmentFigure();
	/**
	 * @return <code>CompartmentVisualizer</code>
	 */
	@Override
	protected AbstractFigureStyler<CompartmentEditPart, AbstractNodeFigure> createVisualizer() {
		return new CompartmentVisualizer();
	}
	/**
	 * {@link ToggleExpandCollapseEditPolicy} is installed for handling expand
	 * toggle.
	 */
	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();
		installEditPolicy("toggleExpandCollapsedState", new ToggleExpandCollapseEditPolicy());
	}
	/**
	 * @return the child model elements contained by this edit part
	 */
	public abstract List<? extends DiagramObject> getFilteredChildModels(ChildKind kind);
	/**
	 * @return the child model elements of the given kind
	 */
	public abstract List<? extends DiagramObject> getChildModels(ChildKind kind, boolean filtered);
}
