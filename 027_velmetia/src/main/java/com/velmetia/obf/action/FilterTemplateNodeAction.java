package com.velmetia.obf.action;

import com.velmetia.ast.TextNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.display.ResultTabBuilder;
import com.velmetia.obf.display.ResultTreeView;
import com.velmetia.obf.display.ResultViewerFrame;
import com.velmetia.obf.display.ResultsPane;
import com.velmetia.filter.OwnedTargetFilter;
import com.velmetia.obf.visitor.DispatchingVisitor;
import com.velmetia.obf.visitor.Visitable;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Populates a new tab that shows the {@link ResultNode}s after applying the
 * filter of the selected element.
 */
public class FilterTemplateNodeAction extends AbstractAction {

	private final ResultTreeView resultPanel;

	public FilterTemplateNodeAction(ResultTreeView resultPanel) {
		super("Display results containing this TemplateNode");
		this.resultPanel = resultPanel; 
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		// A selection that matches no template node shows an error and stops.
		TreeNode freeText = findMatchedNode();
		if (!(freeText instanceof Variable) && !(freeText instanceof TextNode)) {
			ResultViewerFrame window = this.resultPanel.getViewer().getFrame();
			if (freeText == null) {
				JOptionPane.showMessageDialog(window,
						"You have to select a VariableNode or a TextNode first.",
						"Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		
		// The title comes from the variable literal or the text literal.
		String title="";
		if (freeText instanceof Variable) {
		    Variable rNode = (Variable) freeText;
		    title = "Filter on '" + rNode.getName() + "'";
		} else if (freeText instanceof TextNode) {
		    TextNode tNode = (TextNode) freeText;
		    title = "Filter on 'TextNode: "+tNode.getLiteral()+"'";
		}
		
		// Open a new tab for the selected element.
        ResultsPane tabPane = new ResultsPane();
        ResultTabBuilder treePanel = new ResultTabBuilder(this.resultPanel.getViewer(), this.resultPanel.getProjectItem(), tabPane, new OwnedTargetFilter(freeText));
        // The pane passed in is replaced by the one the tab exposes; that one is added and used as
        // the map key.
        tabPane = treePanel.getResultsPane();

		this.resultPanel.getViewer().getFrame().getTabbedPane().addTab(title, tabPane);
		this.resultPanel.getViewer().getComponentTabs().put(tabPane, treePanel);
	}

	/**
	 * Visitor that finds the {@link TreeNode} whose hash matches the
	 * selected hash.
	 */
	private class MatchingNodeFinder extends DispatchingVisitor<Visitable> {

		/**
		 * Nodes are matched by hashCode equality.
		 */
		private int				hash;
		private TreeNode	matchedNode;

		/**
		 * @param hash hash of the TreeNode to find
		 */
		public MatchingNodeFinder(int hash) {
			this.hash = hash;
		}

		@Override
		public void visit(TreeNode node, Visitable param) {
			// A matching node's children are not visited; other nodes are descended through
			// super.visit.
			if (this.hash == node.hashCode()) {
				this.matchedNode = node;
			} else {
				super.visit(node, param);
			}
		}
	}

    private TreeNode findMatchedNode() {
        // A hash of 0 or no choice set means nothing is selected; null is returned without
        // visiting.
        int hash = resultPanel.getHoveredHash();
        Template set = this.resultPanel.getNode();
        if (set == null || hash == 0)
            return null;

        MatchingNodeFinder nhf = new MatchingNodeFinder(hash);
        // The walk starts at the template root with a null parameter.
        nhf.visit((TreeNode) set.getLayout(), null);
        return nhf.matchedNode;
    }

	@Override
	public boolean isEnabled() {
	    // Same lookup as actionPerformed, so enabling and running agree while the selection is
	    // unchanged.
	    TreeNode freeText = findMatchedNode();
		return freeText instanceof Variable || freeText instanceof TextNode;
	}
}
