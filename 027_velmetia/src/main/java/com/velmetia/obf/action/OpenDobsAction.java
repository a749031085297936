package com.velmetia.obf.action;

import com.velmetia.obf.display.TabView;
import com.velmetia.obf.display.ResultTreeView;
import com.velmetia.obf.display.ResultsPane;
import com.velmetia.obf.app.AppRegistry;
import com.velmetia.obf.viewer.ResultViewer;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Action that opens the selected item of the result tree in Dobs
 */
public class OpenDobsAction extends AbstractAction {

	private final ResultViewer	context;

	public OpenDobsAction(ResultViewer context) {
		super("Open Dobs");
		this.context = context;
	}

	@Override
	public void actionPerformed(ActionEvent e) {

        Component selectedComponent = this.context.getFrame().getTabbedPane().getSelectedComponent();
        TabView tab = this.context.getComponentTabs().get(selectedComponent);
        // Only ResultTreeView tabs are handled; other tabs do nothing.
        if (!(tab instanceof ResultTreeView)) {
            return;
        }
		ResultTreeView jPanel = (ResultTreeView) tab;

		// get result tree
		ResultsPane resultsPane = jPanel.getResultsPane();
		JTree resultTree = resultsPane.getResultTree();
		// get selected item
		TreePath selectionPath = resultTree.getSelectionPath();
		// No selection opens nothing.
		if (selectionPath != null) {
			Object lastPathComponent = selectionPath.getLastPathComponent();
            AppRegistry.getInstance().open(lastPathComponent);
		}

	}
}
