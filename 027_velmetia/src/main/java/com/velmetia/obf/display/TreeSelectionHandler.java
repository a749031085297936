package com.velmetia.obf.display;

import com.velmetia.obf.result.ResultNode;
import com.velmetia.presenter.FilteredTreeModel;
import com.velmetia.presenter.NodeElementSource;

import java.util.List;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Keeps the panel's selected items and result view in step with the tree selection.
 */
public class TreeSelectionHandler implements TreeSelectionListener {

	private final ResultTreeView panel;

	public TreeSelectionHandler(ResultTreeView panel) {
		this.panel = panel;
	}

	@Override
	public void valueChanged(TreeSelectionEvent treeselectionevent) {

		// set the selected items
		Object source = treeselectionevent.getSource();
		if (source instanceof TreeSelectionModel) {
			TreeSelectionModel selectionModel = (TreeSelectionModel) source;
			TreePath[] selectionPaths = selectionModel.getSelectionPaths();
			// may be null
			if (selectionPaths != null) {
				// One entry per selected path, holding that path's last component, in selection
				// order.
				Object[] objects = new Object[selectionPaths.length];
				int pos = 0;
				for (TreePath path : selectionPaths) {
					Object lastPathComponent = path.getLastPathComponent();
					objects[pos++] = lastPathComponent;
				}

				panel.setUserData(objects);
			} else {
				// Swing returns null paths for an empty selection, so null clears the selected
				// items.
				panel.setUserData(null);
			}
		}

		// update result view
		Object node = treeselectionevent.getPath().getLastPathComponent();
		// The result view follows the event's path, not the whole selection.
		panel.setSelectedPath(treeselectionevent.getPath());
		if (node instanceof ResultNode) {
			panel.setSelectedNode((ResultNode) node);

		} else if (node instanceof NodeElementSource) {
			NodeElementSource elementSource = (NodeElementSource) node;

			List<Object> elements = elementSource.getElements(panel.getFilterMode());
			// Only a source with exactly one element shows a result; zero or several leave the
			// view unchanged.
			if (elements.size() == 1) {
				Object object = elements.get(0);
				if (object instanceof ResultNode) {
					panel.setSelectedNode((ResultNode) object);
				}
			}
		} else if (node instanceof FilteredTreeModel.RootNode) {
			// The root's filter key becomes the panel's node before the refresh.
			panel.setNode(((FilteredTreeModel.RootNode) node).getFilterKey());
			panel.renderSummary(-1, null);
		}

	}
}
