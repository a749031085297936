package com.velmetia.editor.actions;

import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.tools.UniversalTool;
import com.velmetia.diagrams.tools.ZoomTool;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.gef.EditDomain;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.Tool;
import org.eclipse.jface.action.AbstractGroupMarker;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener2;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;

/**
 * A listener for showing and hiding context menu, filter the menu content
 * based on the tool currently chosen in the palette and hide empty groups.
 * <p>
 * When filtering, items whose id does not start with one of the
 * {@code hiddenPrefixes} are removed.
 * 
 */
public final class ContextMenuFilter implements IMenuListener2 {

	private final DiagramEditor editor;
	/**
	 * Despite the name, items whose id starts with one of these prefixes are kept and all others
	 * are removed. Items with a null id never match, so they are always removable.
	 */
	private final Set<String> hiddenPrefixes;
	
	public ContextMenuFilter(DiagramEditor editor) {
		this.hiddenPrefixes = new LinkedHashSet<String>();
		hiddenPrefixes.add("org.eclipse.ui.edit"); //$NON-NLS-1$
		hiddenPrefixes.add("com.velmetia"); //$NON-NLS-1$
		hiddenPrefixes.add("org.eclipse.gef"); //$NON-NLS-1$
		hiddenPrefixes.add("umllab.plugin"); //$NON-NLS-1$
		hiddenPrefixes.add("umllab.group"); //$NON-NLS-1$
		hiddenPrefixes.add("delete");
		this.nodeMenuIds = new LinkedHashSet<String>();
		this.linkMenuIds = new LinkedHashSet<String>();
		this.editor = editor;
	}
	public enum ToolCategory {
		COMMAND,
		UNIVERSAL_TOOL_NODE,
		UNIVERSAL_TOOL_LINK
	}

	private final Set<String> nodeMenuIds;
	private final Set<String> linkMenuIds;

	/**
	 * COMMAND adds a kept prefix. The two UNIVERSAL_TOOL categories add exact ids, matched with
	 * contains() rather than startsWith().
	 */
	public void registerPrefix(ToolCategory category, String prefix) {
		switch (category) {
		case COMMAND:
			hiddenPrefixes.add(prefix);
			break;
		case UNIVERSAL_TOOL_LINK:
			linkMenuIds.add(prefix);
			break;
		case UNIVERSAL_TOOL_NODE:
			nodeMenuIds.add(prefix);
			break;
		default:
			break;
		}
	}
	@Override
	public void menuAboutToShow(IMenuManager manager) {
		// prevent context menu when using the zoom tool
		Object adapter = editor.getAdapter(EditDomain.class);
		// Without an EditDomain adapter the menu is filtered as usual. Only an active ZoomTool
		// empties it.
		if (adapter == null || !(((EditDomain) adapter).getActiveTool() instanceof ZoomTool)) {
			//If the tool can take care of the context menu, we simply return.
			if (filterByToolKind(manager)) {
				// The tool already filtered the menu, and prefix pruning here would remove the
				// tool's own entries.
				return;
			} else {
				//Remove items not matching a kept prefix and hide empty groups.
				pruneEmptyGroups(manager);
			}
		} else {
			manager.removeAll();
		}
	}
	/**
	 * Returns true only when every item was removable. A submenu is removed only if all of its own
	 * items were. getItems() returns an array, so removing items inside the loop is fine.
	 */
	private boolean pruneEmptyGroups(final IMenuManager manager) {
		IContributionItem marker = null;
		boolean valid = true;
		boolean markerKept = false;
		boolean allRemovable = true;
		for (IContributionItem item : manager.getItems()) {
			//First of all, if it's marker, we reset stuff.
			if (item instanceof AbstractGroupMarker) {
				//The previous group has no kept items, so don't show it.
				if (valid && marker != null) {
					// No kept item followed the previous marker, so its group is hidden.
					marker.setVisible(false);
				}
				marker = (AbstractGroupMarker) item;
				valid = true;
				markerKept = false;
			}
			boolean removable = false;
			//Items of a group whose marker is kept stay as well.
			if (marker == null || !markerKept) {
				removable = isRemovable(item);
			}
			//If it is removable and a sub menu, we check its items too.
			if (removable && item instanceof IMenuManager) {
				IMenuManager subManager = (IMenuManager) item;
				removable = pruneEmptyGroups(subManager);
			}
			if (!removable) {
				allRemovable = false;
			}
			//If it is a plain contribution, we remove it altogether.
			//Otherwise, we are still in a group, 
			//and we try later to remove the group.
			if (item instanceof AbstractGroupMarker) {
				valid = removable;
				markerKept = !removable;
			} else if (removable) {
				manager.remove(item);
			} else if (valid && marker != null) {
				valid = false;
			}
		}
		// The last group gets the same check after the loop ends.
		if (valid && marker != null) {
			marker.setVisible(false);
		}
		return allRemovable;
	}
	private boolean isRemovable(IContributionItem item) {
		boolean removable = true;
		for (String prefix : hiddenPrefixes) {
			if (item.getId() != null) {
				if (item.getId().startsWith(prefix)) {
					removable = false;
					break;
				}
			}
		}
		return removable;
	}

	private boolean	filterByToolKind(IMenuManager manager) {
		GraphicalViewer viewer = getGraphicalViewer();
		Tool activeTool = viewer.getEditDomain().getActiveTool();
		if (activeTool instanceof UniversalTool) {
			UniversalTool.DragStateType state = ((UniversalTool) activeTool).getDragState();
			if (state instanceof UniversalTool.CreateAction) {
				switch ((UniversalTool.CreateAction) state) {
				case CREATE_SHOWCONTEXTMENU:
					keepOnlyNodeItems(manager);
					return true;
				case CREATE_LINK:
					keepOnlyLinkItems(manager);
					return true;
				default:
					break;
				}
			}
		}
		return false;
	}

	/**
	 * Unlike keepOnlyNodeItems, separators and group markers are removed here too.
	 */
	private void keepOnlyLinkItems(IMenuManager manager) {
		//We remove any item that is no part of the candidates.
		List<IContributionItem> items = new ArrayList<IContributionItem>();
		for (IContributionItem item : manager.getItems()) {
			items.add(item);
		}
		for (IContributionItem item : items) {
			if (!linkMenuIds.contains(item.getId())) {
				manager.remove(item);
			}
		}
	}

	private void keepOnlyNodeItems(IMenuManager manager) {
		//We remove any item that is no part of the candidates.
		List<IContributionItem> items = new ArrayList<IContributionItem>();
		for (IContributionItem item : manager.getItems()) {
			items.add(item);
		}
		for (IContributionItem item : items) {
			// Separators stay so the node entries keep their grouping.
			if (!(item instanceof Separator)) {
				if (!nodeMenuIds.contains(item.getId())) {
					manager.remove(item);
				}
			}
		}
	}
	@Override
	public void menuAboutToHide(IMenuManager manager) {
		Tool activeTool = getGraphicalViewer().getEditDomain().getActiveTool();
		if (activeTool instanceof UniversalTool) {
			((UniversalTool)activeTool).eraseTargetFeedback();	
		}
	}
	private GraphicalViewer getGraphicalViewer() {
		GraphicalViewer viewer = null;
		Object adapter = editor.getAdapter(GraphicalViewer.class);
		if (adapter != null)
			viewer = (GraphicalViewer) adapter;
		return viewer;
	}
}
