package com.velmetia.obf.action;

import com.velmetia.obf.display.ResultTabBuilder;
import com.velmetia.obf.tree.Element2;
import com.velmetia.obf.display.ResultTreeView;
import com.velmetia.obf.display.ResultViewerFrame;
import com.velmetia.obf.display.ResultsPane;
import com.velmetia.filter.ContainmentFilter;
import com.velmetia.obf.model.CodegenModel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Populates a new tab that shows the {@link ResultNode}s after applying the
 * filter of the selected element.
 */
public class FilterElementAction extends AbstractAction {

	private final ResultTreeView resultPanel;

	public FilterElementAction(ResultTreeView resultPanel) {
		super("Display results containing this CodegenElement");
		this.resultPanel = resultPanel; 
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		ResultViewerFrame window = this.resultPanel.getViewer().getFrame();
		Object selectedObject = this.resultPanel.getSelectedValue();
		Element2 selectedElement = null;
		CodegenModel model = null;
		if (selectedObject instanceof Element2) {
			selectedElement = (Element2) selectedObject;
			// the element's model is the compartment the tree lists it under
			Object owner = this.resultPanel.getResultsPane().getResultTree().getSelectionPath()
					.getParentPath().getLastPathComponent();
			model = owner instanceof CodegenModel ? (CodegenModel) owner : null;
		}
		// An element without a model is rejected with the same message as no element.
		if (model == null || selectedElement == null) {
			JOptionPane.showMessageDialog(window,
					"You have to select a CodegenElement first.",
					"Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		
		// Open a new tab for the results.
		String title = "Filter on '" + selectedElement + "'";
		ResultsPane tabPane = new ResultsPane();
		// The pane passed in is replaced by the one the tab exposes; that one is added and used as
		// the map key.
		ResultTabBuilder treePanel = new ResultTabBuilder(this.resultPanel.getViewer(), 
		        this.resultPanel.getProjectItem(), tabPane, new ContainmentFilter(model));
		tabPane = treePanel.getResultsPane();
        
		this.resultPanel.getViewer().getFrame().getTabbedPane().addTab(title, tabPane);
		// The key must be the tab component so lookups by selected component find this panel.
		this.resultPanel.getViewer().getComponentTabs().put(tabPane, treePanel);
	}

    @Override
    public boolean isEnabled() {
        // Only the element type is checked here; actionPerformed also requires a model.
        return this.resultPanel.getSelectedValue() instanceof Element2;
    }
}
